// Stand-in for the WeChat OpenSDK's factory and for the WeChat app itself: the app is not installed and every
// payment is unpaid (ERR_USER_CANCEL) unless a test's own call says otherwise. sendReq answers, as the WeChat app
// would, by opening <package>.wxapi.WXPayEntryActivity, and keeps each request, in order, for a reader;
// handleIntent hands that answer to onResp.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
    public static final List<BaseReq> SENT = new CopyOnWriteArrayList<>();
    private static final String TYPE = "stub.wechat.type";
    private static final String ERR_CODE = "stub.wechat.errCode";
    private static boolean wxAppInstalled = false;
    private static int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    public static void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean isWXAppInstalled() {
                return wxAppInstalled;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!wxAppInstalled) {
                    return false;
                }
                SENT.add(req);
                String entry = app.getPackageName() + ".wxapi.WXPayEntryActivity";
                app.startActivity(new Intent().setClassName(app.getPackageName(), entry)
                        .putExtra(TYPE, req.getType()).putExtra(ERR_CODE, payAnswer)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(TYPE)) {
                    return false;
                }
                int type = intent.getIntExtra(TYPE, 0);
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
