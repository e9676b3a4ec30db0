/*
 * Shows a payment-method dialog and carries the chosen payment through order creation to the
 * WeChat or Alipay client, reporting the outcome to SDKWrapper.isPaySuccess. showPayStyle builds
 * the dialog and records the choice in payPlatform. The pay button calls payFactory, which copies
 * the order fields from the JSON param into the shared static map and posts it through
 * getPrepayId. The server reply leads to wechatPay or ALiPay. Alipay results come back through
 * handler, while WeChat results arrive in WXPayEntryActivity, and one instance is shared through
 * getInstance.
 */
package com.zw.bsqb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class payUtils {
    private static final String payURL = "https://pay.example/p58/uc/pay/CreateOrder";
    private static final payUtils PAYUTILS = new payUtils();
    /**
     * Request body shared by all orders; payFactory overwrites its keys on each call before it is
     * posted.
     */
    private static final HashMap<String, Object> map = new HashMap<>();
    static final String TAG = payUtils.class.getSimpleName();
    Activity mActivity;
    private Dialog dialog;
    String payPlatform;
    /**
     * Set true just before a WeChat payment request is sent, and cleared by WXPayEntryActivity
     * when the pay response arrives.
     */
    public boolean wechatPaySel;
    /**
     * Set when payFactory takes the native WeChat path; selectWechatPay consumes it once and
     * clears it.
     */
    private boolean isPay = false;

    public static synchronized payUtils getInstance() {
        return PAYUTILS;
    }

    /**
     * Bound to the looper of the thread that constructs the singleton, and requireNonNull throws
     * if that thread has no looper. It receives the Alipay results that ALiPay's worker thread
     * posts, so the toast and the callback run on that looper.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Objects.requireNonNull(
            Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // ALiPay sets what to 1 for its result; any other message is ignored.
            if (msg.what == 1) {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // resultStatus 为 9000 表示支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Log.w(TAG, "handleMessage: 支付宝支付成功");
                    // 处理支付成功 业务
                    Toast.makeText(mActivity, "支付宝支付成功", Toast.LENGTH_SHORT).show();
                    SDKWrapper.getInstance().isPaySuccess(true);

                } else {
                    // 处理支付失败 业务
                    Toast.makeText(mActivity, "支付宝支付失败", Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "handleMessage: 支付宝支付失败");
                    SDKWrapper.getInstance().isPaySuccess(false);
                }
            }
        }
    };

    private payUtils() {
    }

    /**
     * Must run before the other methods, because getPrepayId, ALiPay and getPhoneWidth read
     * mActivity. isNativePay is passed on to payFactory to choose the native WeChat path.
     */
    public void showPayStyle(Activity activity, String param, boolean isNativePay) {
        mActivity = activity;
        LogUtils.w("PayPay", "支付页面");
        // Alipay stays the choice until the user taps the WeChat option.
        payPlatform = "ALiPay";
        //获取控件，并添加控制事件
        dialog = new Dialog(activity, R.style.native_insert_dialog);
        dialog.setContentView(R.layout.pay);
        //关闭按钮
        ImageView close = dialog.findViewById(R.id.close);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            SDKWrapper.getInstance().isPaySuccess(false);
        });
        //微信支付按钮
        final View wechatpay = dialog.findViewById(R.id.wechatpay);
        //支付宝支付按钮
        final View alipay = dialog.findViewById(R.id.alipay);
        //判断手机微信是否已安装
        final boolean isWeChatAppInstalled = MainActivity.mApi.isWXAppInstalled();
        // Without WeChat installed, the option is disabled, so this dialog cannot set payPlatform
        // to wechat.
        if (!isWeChatAppInstalled) {
            Toast.makeText(activity, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
            payPlatform = "ALiPay";
            //如果检测到未安装微信就将支付宝支付作为默认的支付方式
            wechatpay.setEnabled(false);
            wechatpay.setBackgroundResource(R.drawable.pay_uncheck);
            alipay.setBackgroundResource(R.drawable.pay_check);
        }
        wechatpay.setOnClickListener(v -> {
            wechatpay.setBackgroundResource(R.drawable.pay_check);
            alipay.setBackgroundResource(R.drawable.pay_uncheck);
            payPlatform = "wechat";
        });
        alipay.setOnClickListener(v -> {
            alipay.setBackgroundResource(R.drawable.pay_check);
            wechatpay.setBackgroundResource(R.drawable.pay_uncheck);
            payPlatform = "ALiPay";
        });
        int amount = 0;
        try {
            JSONObject jsonObject = new JSONObject(
                    param);
            // amount is in hundredths, and a missing or non-integer field aborts with a
            // RuntimeException before the dialog is shown.
            amount = jsonObject.getInt("amount");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        TextView textView = dialog.findViewById(R.id.amount);
        // For example, an amount of 600 is shown as 6.00元.
        textView.setText("支付：" + amount / 100 + ".00元");
        Button pay = dialog.findViewById(R.id.paybutton);
        // payPlatform is read when the button is tapped, so it reflects the last option the user
        // picked.
        pay.setOnClickListener(v -> {
            payFactory(payPlatform, param, isNativePay);
            dialog.dismiss();
        });
        // The dialog cannot be cancelled, so it closes only through the close button, which
        // reports failure, or the pay button.
        dialog.setCancelable(false);
        dialog.create();
        dialog.show();
        WindowManager.LayoutParams p = Objects.requireNonNull(dialog.getWindow()).getAttributes(); // 获取对话框当前的参数值
        // The width is 90% of the screen; for example, 1080 px gives 972.
        p.width = (int) (getPhoneWidth() * 0.9);
        dialog.getWindow().setAttributes(p);

    }

    /**
     * 订单创建并调用支付相关方法
     */
    private void payFactory(String type, String param, boolean isNativePay) {
        // An unknown type matches no case, so nothing is requested or reported.
        switch (type) {
            case "wechat": {
                map.put("pay", "wechat");
                //判断是否是用原生的微信支付
                if (isNativePay) {
                    // The native path hands off to SDKWrapper without contacting the order server.
                    // isPay tells selectWechatPay to call it again later with true.
                    SDKWrapper.getInstance().wechatNativePay(false);
                    isPay = true;
                } else {
                    //调用服务器入口获取支付参数，再调微信进行支付
                    try {
                        JSONObject jsonObject = new JSONObject(
                                param);
                        // All ten fields are required. If one is missing, the JSONException catch
                        // stops the order, so no request is sent and isPaySuccess is not called.
                        map.put("sdk", jsonObject.getInt("sdk"));
                        map.put("game_id", jsonObject.getInt("game_id"));
                        map.put("token", jsonObject.getString("token"));
                        map.put("chanUser", jsonObject.getString("chanUser"));
                        map.put("platform", jsonObject.getInt("platform"));
                        map.put("productId", jsonObject.getInt("productId"));
                        map.put("productName", jsonObject.getString("productName"));
                        map.put("orderId", jsonObject.getString("orderId"));
                        map.put("svrNo", jsonObject.getInt("svrNo"));
                        map.put("amount", jsonObject.getInt("amount"));
                        getPrepayId(map);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
            case "ALiPay": {
                // Uses the same fields as the WeChat branch; only the pay key differs.
                map.put("pay", "alipay");
                //调服务器入口，获取支付宝支付参数
                try {
                    JSONObject jsonObject = new JSONObject(
                            param);
                    map.put("sdk", jsonObject.getInt("sdk"));
                    map.put("game_id", jsonObject.getInt("game_id"));
                    map.put("token", jsonObject.getString("token"));
                    map.put("chanUser", jsonObject.getString("chanUser"));
                    map.put("platform", jsonObject.getInt("platform"));
                    map.put("productId", jsonObject.getInt("productId"));
                    map.put("productName", jsonObject.getString("productName"));
                    map.put("orderId", jsonObject.getString("orderId"));
                    map.put("svrNo", jsonObject.getInt("svrNo"));
                    map.put("amount", jsonObject.getInt("amount"));
                    getPrepayId(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 请求服务器创建订单，获取支付参数
     */
    final void getPrepayId(HashMap<String, Object> map) {
        // Starts the HTTP call from the UI thread. The callbacks choose the next step from the
        // response code and payPlatform.
        mActivity.runOnUiThread(() -> HttpUtil.HttpPostRequest(true, payURL, map, new HttpListener() {
            @Override
            public void onSuccess(String str) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    int code = jsonObject.getInt("code");

                    // payPlatform is read when the response arrives. For WeChat, data holds a JSON
                    // string that wechatPay parses.
                    if (code == 0 && payPlatform.equals("wechat")) {

                        String prepayId = jsonObject.getString("data");
                        Log.w(TAG, "onSuccess:prepay_id========= " + prepayId);
                        wechatPaySel = true;
                        wechatPay(prepayId);
                    } else if (code == 0 && payPlatform.equals("ALiPay")) {
                        ALiPay(jsonObject.getString("orderStr"));
                    } else if (code == 1002) {
                        getPrepayId(map);
                    } else {
                        // Any other code, or code 0 with a platform matching neither branch,
                        // reports failure.
                        SDKWrapper.getInstance().isPaySuccess(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                SDKWrapper.getInstance().isPaySuccess(false);
                Toast.makeText(mActivity, "支付失败" + error, Toast.LENGTH_SHORT).show();
            }

        }));
    }

    /**
     * 初始化微信支付及其参数，调用微信支付方法吊起微信支付
     */
    final void wechatPay(String str) {

        try {
            JSONObject jsonObject = new JSONObject(
                    str);
            // The request fields come from the server's JSON. sendReq hands off to the WeChat
            // client, and the result arrives in WXPayEntryActivity.onResp.
            PayReq request = new PayReq();
            request.appId = "YOUR_WECHAT_APP_ID";
            request.partnerId = jsonObject.getString("partnerId");
            request.prepayId = jsonObject.getString("prepayId");
            request.timeStamp = jsonObject.getString("timeStamp");
            request.nonceStr = jsonObject.getString("nonceStr");
            // The JSON key is package, while PayReq names the field packageValue.
            request.packageValue = jsonObject.getString("package");
            request.sign = jsonObject.getString("sign");
            MainActivity.mApi.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread rather than the
     * caller's.
     */
    final void ALiPay(String str) {
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(mActivity);
            Map<String, String> result = alipay.payV2(str, true);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = result;
            // Posting to handler moves the result back to the handler's looper for the toast and
            // the callback.
            handler.sendMessage(msg);
        };
        Thread payThread = new Thread(payRunnable);
        //启动线程
        payThread.start();
    }

    /**
     * Returns the width in pixels, as used by showPayStyle for the dialog size.
     */
    private int getPhoneWidth() {
        return mActivity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Acts only after the native WeChat path has set isPay, so repeated calls report once per
     * order.
     */
    public void selectWechatPay() {
        if (isPay) {
            SDKWrapper.getInstance().wechatNativePay(true);
            isPay = false;
        }
    }
}
