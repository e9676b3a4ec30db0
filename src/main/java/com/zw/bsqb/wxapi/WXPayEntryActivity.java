/*
 * Receives WeChat payment results and reports them to SDKWrapper, and offers a helper that creates
 * and registers the WeChat API object. onCreate hands its launching intent to MainActivity.mApi,
 * which calls back onResp or onReq. For pay responses, each outcome clears payUtils.wechatPaySel
 * and reports success only for ERR_OK, then the activity closes.
 */
package com.zw.bsqb.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zw.bsqb.MainActivity;
import com.zw.bsqb.payUtils;

import org.cocos2dx.javascript.SDKWrapper;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent dispatches the intent to this activity's onResp or onReq, so mApi must
        // already be set up.
        MainActivity.mApi.handleIntent(getIntent(), this);
    }

    /**
     * An empty id only shows a toast; creation and registration still run with it.
     */
    public static IWXAPI initWeiXin(Context context, String weixin_app_id) {
        if (TextUtils.isEmpty(weixin_app_id)) {
            Toast.makeText(context.getApplicationContext(), "app_id 不能为空", Toast.LENGTH_SHORT).show();
        }

        IWXAPI api = WXAPIFactory.createWXAPI(context, weixin_app_id, true);
        api.registerApp(weixin_app_id);
        Log.w(TAG, "initWeiXin: 微信支付初始化和注册======" + api.toString());
        return api;

    }

    /**
     * 响应手机微信操作界面的结果并作相应的处理
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.w(TAG, "onResp:==errcode==" + baseResp.errCode);
        // Responses of other types are ignored, and the activity is not finished for them.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (baseResp.errCode) {

                case BaseResp.ErrCode.ERR_OK:
                    Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    payUtils.getInstance().wechatPaySel = false;
                    SDKWrapper.getInstance().isPaySuccess(true);
                    Log.d(TAG, "onResp: resp.errCode = 0   支付成功");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Log.d(TAG, "onResp: resp.errCode = -2  用户取消");
                    payUtils.getInstance().wechatPaySel = false;
                    SDKWrapper.getInstance().isPaySuccess(false);
                    Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    // Shows the raw error code in the toast.
                    Toast.makeText(WXPayEntryActivity.this, "支付错误" + baseResp.errCode, Toast.LENGTH_SHORT).show();
                    payUtils.getInstance().wechatPaySel = false;
                    SDKWrapper.getInstance().isPaySuccess(false);
                    Log.d(TAG, "onResp: resp.errCode = -1  支付错误");
                    break;
                // Any other error code also counts as a failure.
                default:
                    payUtils.getInstance().wechatPaySel = false;
                    SDKWrapper.getInstance().isPaySuccess(false);
                    break;
            }
            // Closes the activity once the pay result has been handled.
            finish();
        }
    }

    /**
     * Requests from WeChat are not handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

}
