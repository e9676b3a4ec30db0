/*
 * Checks a remote server for a newer app build and, when one exists, walks the user through
 * permissions, download and install of the APK. HotFix posts the installed version code. A reply
 * with data.code 1 stores the download url and shows a blocking dialog, and other replies go to
 * the listener. Accepting leads to requestPermission, after which onStart registers the downloader
 * and this receiver, and showDownloadView creates the download task. Network broadcasts then stop
 * or resume that task by taskId, progress reaches the views through the handler, and installApk
 * opens the saved file.
 */
package com.zw.bsqb;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.arialyy.aria.core.Aria;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered on the activity in onStart, so network changes can stop or resume the current
 * download.
 */
public class HotFixUtils extends BroadcastReceiver {
    private final Activity mActivity;
    /**
     * Message code that handler treats as a progress update.
     */
    private static final int PROGRESS = 100;
    private static final String TAG = "HotFixUtils";
    /**
     * A fixed name means download, retry and install all point at the same file in the cache
     * download folder.
     */
    private static final String apkFileName = "xiyou.apk";
    private static final String checkVersionURL = "https://update-server.example/p58/client/hot_update/check/version";
    /**
     * Filled by getGameVersionCode before each check; null until the first successful lookup.
     */
    private String gameVersionCode;
    protected ProgressBar progressBar = null;
    protected TextView tipTextView = null;
    protected TextView percentTextView = null;
    /**
     * Id of the current download task; 0 until showDownloadView or the retry dialog creates one,
     * and read by onReceive to stop or resume it.
     */
    private long taskId;
    /**
     * Download url from the last reply that reported a new version; read whenever a download task
     * is created.
     */
    private String url;

    /**
     * Network-lost notice from showDialog, kept so repeated broadcasts do not stack dialogs.
     */
    private AlertDialog dialog;

    /**
     * Retry dialog from showDialogView; installApk hides it before opening the installer.
     */
    private AlertDialog alertDialog;


    /**
     * All four are requested together by requestPermission, but all four are checked only below
     * Android 10.
     */
    private static final String[] MYPERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    public HotFixUtils(Activity activity) {
        this.mActivity = activity;
    }

    public void HotFix(final HotFixListener hotFixListener) {
        // Re-reads the version code on every call, so each request reports the build installed
        // now.
        getGameVersionCode(mActivity);
        Map<String, Object> params = new HashMap<>();
        params.put("game", 1);
        params.put("sdk", 37);
        params.put("platform", 2);
        params.put("version", gameVersionCode);
        HttpUtil.HttpPostRequest(false, checkVersionURL, params, new HttpListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    LogUtils.w(TAG, "response" + response);
                    // Code 0 carries data, 1002 repeats the whole request with the same listener,
                    // and any other code is logged and reported as failure.
                    int dataCode = jsonObject.getInt("code");
                    if (dataCode == 0) {
                        // data arrives as a JSON string and is parsed a second time; a missing key
                        // throws JSONException and ends in onFailure.
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        int code_app = dataObject.getInt("code");
                        // A new version hands control to the dialog and never calls the listener;
                        // any other data.code counts as up to date and reports success.
                        if (code_app == 1) {
                            //有新版本
                            url = dataObject.getString("url");
                            MessageDialog.build()
                                    .setTheme(DialogX.THEME.AUTO)
                                    .setTitle("发现最新版本")
                                    .setMessage("为了您能体验到最新的功能，请下载安装最新版本。需要申请以下权限：\n" +
                                            "权限一：\n" +
                                            "电话：读取通话状态和移动网络信息。目的：获取网络状态，保证应用正常下载。\n" +
                                            "权限二：\n" +
                                            "存储空间：访问图片、视频、音频文件。目的：将下载的应用写入存储空间。\n" +
                                            "缺少更新的必要权限将无法更新。")
                                    .setOkButton(R.string.dialog_ok)
                                    .setOkButton((baseDialog, v) -> {
                                        // Starts the permission check, which leads to the download
                                        // once the needed permissions are held.
                                        requestPermission();
                                        return false;
                                    })
                                    .setOtherButton("退出游戏")
                                    .setOtherButtonClickListener((baseDialog, v) -> {
                                        // Refusing the update closes the activity and then ends
                                        // the whole process.
                                        mActivity.finish();
                                        System.exit(0);
                                        return false;
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else {
                            hotFixListener.onSuccess();
                        }
                    } else if (dataCode == 1002) {
                        //重新请求
                        HotFix(hotFixListener);
                    } else {
                        LogUtils.w(TAG, response);
                        hotFixListener.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hotFixListener.onFailure();
                }
            }

            @Override
            public void onFailure(String e) {
                hotFixListener.onFailure();
                Log.w(TAG, "onFailure: userCenter Fail ======" + e);
                LogUtils.w(TAG, e);
            }
        });
    }


    /**
     * On Android 10 and above only READ_EXTERNAL_STORAGE must be granted; below that every entry
     * of MYPERMISSIONS must be. The loop stops at the first missing one.
     */
    boolean checkPermissionAllGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        } else {
            for (String permission : MYPERMISSIONS) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }


        return result;
    }


    private void requestPermission() {
        // When everything is granted, onStart runs before showDownloadView, so the receiver and
        // downloader are registered and old tasks removed before the new task is created a second
        // later.
        if (checkPermissionAllGranted()) {
            LogUtils.w(TAG, "不需要权限");
            // 如果所需的权限都已授予，直接执行操作
            onStart();
            showDownloadView();

        } else {
            // Otherwise all four are requested with code 1010; the grant result goes to the
            // activity's permission callback, so the download does not start from here.
            LogUtils.w(TAG, "需要权限");
            // 需要请求权限
            ActivityCompat.requestPermissions(mActivity, MYPERMISSIONS, 1010);
        }
    }


    public void showDownloadView() {
        LogUtils.w(TAG, "要开始下载了！！！！");
        // The work is posted to the main looper after 1000 ms, so the dialog and task appear a
        // second after this returns, and taskId keeps its old value until then.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    LogUtils.w(TAG, "不需要申请权限");
                    final Dialog dialog = new Dialog(mActivity, R.style.BottomDialog_Animation);
                    //填充对话框的布局
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.download_layout, null);
                    //将布局设置给Dialog
                    dialog.setContentView(view);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                    view.setLayoutParams(layoutParams);
                    // 获取窗体对象
                    Window dialogWindow = dialog.getWindow();
                    // 将Dialog显示的位置放置为底部
                    Objects.requireNonNull(dialogWindow).setGravity(Gravity.BOTTOM);
                    dialog.show();
                    dialog.setCancelable(false);

                    // The task writes to the same getFile path that installApk opens later; its id
                    // is kept for onReceive and replaces any earlier one.
                    taskId = Aria.download(mActivity)
                            .load(url)
                            .setFilePath(getFile().toString())
                            .create();
                    LogUtils.w(TAG, "taskID=====" + taskId);
                    // Views are found by tag in download_layout; these fields are assigned only
                    // here, so the handler must not receive a progress message before this runs.
                    progressBar = view.findViewWithTag("ProgressBar");
                    tipTextView = view.findViewWithTag("TextView_1");
                    percentTextView = view.findViewWithTag("TextView_2");

                    LogUtils.d(TAG, "添加解压界面: ");
                    tipTextView.setText("更新中，请保持前台更新，不要关闭页面");

                }, 1000);

    }

    public void installApk() {
        if (alertDialog != null) {
            alertDialog.hide();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = getFile();
        // When the file is absent nothing happens.
        if (file.exists()) {
            Log.w(TAG, "installApk: ========================");
            // From Android 7 a file Uri cannot be passed to another app, so the APK is shared
            // through FileProvider under the package name plus .fileProvider, which must match the
            // manifest, and read access is granted on the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.w(TAG, "installApk: =================7");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                // Older versions accept the plain file Uri.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mActivity.startActivity(intent);
        }
    }


    // 注册网络状态监听广播
    public void onStart() {
        // 注册下载器广播
        Aria.download(mActivity).register();
        // Wifi on/off, wifi connection and general connectivity changes all reach onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);      //wifi开关状态
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);   //wifi连接状态

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络连接状态变化
        mActivity.registerReceiver(this,filter);
        //删除所有已有的下载任务
        Aria.download(mActivity).removeAllTask(true);
        // Runs after removeAllTask clears earlier downloads, so only the task later created by
        // showDownloadView remains.
        Aria.get(mActivity).getAppConfig().setNotNetRetry(true);
    }

    // 下载完成后保存文件的路径
    private File getFile() {
        // 将文件保存到外部缓存目录
        File dir = new File(mActivity.getExternalCacheDir(), "download");
        // Creates the folder on first use so the downloader can write into it.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, apkFileName);
    }


    /**
     * 获取游戏版本号
     *
     * @param context 上下文
     */
    private void getGameVersionCode(Context context) {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // versionCode is sent as a decimal string, e.g. 120 becomes "120".
            gameVersionCode = Integer.toString(pi.versionCode);
            Log.w(TAG, "getGameVersionCode: gameVersionCode======" + gameVersionCode);
        } catch (PackageManager.NameNotFoundException x) {
            // On failure gameVersionCode keeps its previous value, null on the first call, and the
            // request is still sent.
            x.printStackTrace();
        }

    }

    /**
     * 设置进度条
     *
     * @param progress 进度百分比
     */

    public void setDownProgressbar(int progress) {
        // Can be called from any thread; the text goes in obj and the number in arg1, so 42 shows
        // as "42%" in the label and 42 on the bar.
        Message message = handler.obtainMessage();
        message.what = PROGRESS;
        message.obj = progress + "%";
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    /**
     * Bound to the looper of the thread that constructs HotFixUtils; requireNonNull throws if that
     * thread has none, so the object must be built on a looper thread such as the main one.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PROGRESS) {
                // Runs on that looper, where the views may be touched.
                percentTextView.setText((String) msg.obj);
                progressBar.setProgress(msg.arg1);
            }
        }
    };

    public void showDialogView() {
        // Retry creates a fresh task for the same url and file and replaces taskId; without
        // cancel, the user must retry or exit.
        alertDialog = new AlertDialog.Builder(mActivity).setTitle("提示").setMessage("网络异常，请检查后重试！")
                .setPositiveButton("重试", (di, i) -> {
                    taskId = Aria.download(mActivity)
                            .load(url)
                            .setFilePath(getFile().toString())
                            .create();
                }).setNeutralButton("退出游戏", (di, i) -> {
                    mActivity.finish();
                    System.exit(0);
                })
                .setCancelable(false)
                .create();
        alertDialog
                .show();

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each matching broadcast stops or resumes the task by taskId, even when the network state
        // itself did not change.
        if (isNetworkAvailable(context)) {
            hideDialog();
            Aria.download(mActivity).load(taskId).resume();
        } else {
            showDialog();
            Aria.download(mActivity).load(taskId).stop();
        }
    }

    //网络不可用弹出提示
    private void showDialog() {
        // Skips building a new dialog while one is still on screen, so repeated broadcasts show a
        // single notice.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle("提示").setMessage(
                "暂无网络连接，请检查！");
        // Empty listener: the button only closes the dialog.
        builder.setPositiveButton("确定", (arg0, arg1) -> {

        });
        dialog = builder.setCancelable(false).create();
        dialog.show();
    }

    //网络好了取消提示
    private void hideDialog() {
        // hide keeps the dialog object but makes isShowing false, so the next loss builds a new
        // one.
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    // 检查网络是否可用
    private boolean isNetworkAvailable(Context context) {
        // Stays false when the service is missing, there is no active network, or that network is
        // not connected.
        boolean outcome = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }

        if (networkInfo != null && networkInfo.isConnected()) {
            outcome = true;
        }
        return outcome;
    }

}
