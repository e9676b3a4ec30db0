/*
 * Bridge between the game script and Android, shared through one static instance. call takes
 * commands from the game and opens the pay choice on the UI thread of the activity given to init.
 * isPaySuccess and wechatNativePay send results back as JsBridge script calls run on the GL
 * thread. init must run first, and its activity must be a Cocos2dxActivity.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.zw.bsqb.payUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class SDKWrapper {
    private static final String TAG = "SDKWrapper";
    private static final SDKWrapper INSTANCE = new SDKWrapper();
    private Activity mActivity;

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * 游戏通过 JsBridge 调用：1 为服务器下单支付，2 为游戏自行完成微信支付
     */
    public void call(int cmd, String params) {
        switch (cmd) {
            case 1:
            case 2:
                // Commands 1 and 2 differ only in this flag, which is true for 2.
                mActivity.runOnUiThread(() -> payUtils.getInstance().showPayStyle(mActivity, params, cmd == 2));
                break;
            default:
                Log.w(TAG, "call: 未知指令 cmd=" + cmd + " params=" + params);
                break;
        }
    }

    public void isPaySuccess(boolean success) {
        // For example, success true runs the script JsBridge.isPaySuccess(true) in the game.
        toGame("JsBridge.isPaySuccess(" + success + ")");
    }

    public void wechatNativePay(boolean paid) {
        toGame("JsBridge.wechatNativePay(" + paid + ")");
    }

    /**
     * Script runs on the GL thread, where the Cocos engine runs JavaScript; the cast throws
     * ClassCastException if init received another kind of activity.
     */
    private void toGame(String js) {
        ((Cocos2dxActivity) mActivity).runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
    }
}
