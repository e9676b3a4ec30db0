/*
 * Game activity that sets up dialogs, the WeChat API and the script bridge, then starts an update
 * check through HotFixUtils. It is also the Aria listener for the update download, and it forwards
 * progress, completion and failure to that same HotFixUtils instance. The permission result for
 * code 1010 starts the download there too. Each resume calls payUtils.selectWechatPay.
 */
package com.zw.bsqb;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.arialyy.aria.core.download.DownloadTaskListener;
import com.arialyy.aria.core.task.DownloadTask;
import com.kongzue.dialogx.DialogX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.bsqb.wxapi.WXPayEntryActivity;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity implements DownloadTaskListener {
    private static final String TAG = "MainActivity";
    /**
     * Static so other classes can reach the API created in onCreate; it stays null until an
     * onCreate has run.
     */
    public static IWXAPI mApi;
    private HotFixUtils hotFixUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogX.init(this);
        mApi = WXPayEntryActivity.initWeiXin(this, "YOUR_WECHAT_APP_ID");
        // SDKWrapper keeps this activity for running pay dialogs and game callbacks, so this must
        // run before the game sends its first command.
        SDKWrapper.getInstance().init(this);
        // Kept in a field because the permission and download callbacks below all act on this
        // instance, which means those callbacks rely on onCreate having run.
        hotFixUtils = new HotFixUtils(this);
        hotFixUtils.HotFix(new HotFixListener() {
            @Override
            public void onSuccess() {
                LogUtils.w(TAG, "已是最新版本，进入游戏");
            }

            @Override
            public void onFailure() {
                ToastUtils.show(MainActivity.this, "检查更新失败，请检查网络");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        payUtils.getInstance().selectWechatPay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1010 with checkPermissionAllGranted true starts the download and shows its
        // view; any other result changes nothing here.
        if (requestCode == 1010 && hotFixUtils.checkPermissionAllGranted()) {
            hotFixUtils.onStart();
            hotFixUtils.showDownloadView();
        }
    }

    @Override
    public void onTaskRunning(DownloadTask task) {
        // The task's percentage is passed unchanged to the progress bar.
        hotFixUtils.setDownProgressbar(task.getPercent());
    }

    @Override
    public void onTaskComplete(DownloadTask task) {
        // task is never read, which is why a test can call this with null.
        hotFixUtils.installApk();
    }

    @Override
    public void onTaskFail(DownloadTask task, Exception e) {
        // The exception is not used, so every failure leads to the same dialog.
        hotFixUtils.showDialogView();
    }

    /**
     * This and the Aria callbacks below are empty, so waiting, starting, stopping, cancelling or a
     * server without range support leave the screen unchanged.
     */
    @Override
    public void onWait(DownloadTask task) {
    }

    @Override
    public void onPre(DownloadTask task) {
    }

    @Override
    public void onTaskPre(DownloadTask task) {
    }

    @Override
    public void onTaskResume(DownloadTask task) {
    }

    @Override
    public void onTaskStart(DownloadTask task) {
    }

    @Override
    public void onTaskStop(DownloadTask task) {
    }

    @Override
    public void onTaskCancel(DownloadTask task) {
    }

    @Override
    public void onNoSupportBreakPoint(DownloadTask task) {
    }
}
