/*
 * Robolectric tests of the pay flow, from a game command to the answer sent back to the script.
 * Each test starts a local GameServer and points the app at it through bsqb.server. It clears the
 * scripts and WeChat requests the stubs record, and sets the defaults: WeChat not installed,
 * WeChat answering cancel, Alipay answering 6001. ask sends a command from a separate thread and
 * waits for the pay dialog; toGame waits for the expected number of scripts.
 */
package com.zw.bsqb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zw.bsqb.wxapi.WXPayEntryActivity;

import org.cocos2dx.javascript.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import gameserver.GameServer;

import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.EVALUATED;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * amount is in hundredths, so a %d of 600 is shown as 6.00元.
     */
    private static final String ORDER = "{\"amount\":%d,\"sdk\":37,\"game_id\":1,\"token\":\"t\",\"chanUser\":\"u\",\"platform\":2,"
            + "\"productId\":3,\"productName\":\"元宝\",\"orderId\":\"o-1\",\"svrNo\":1}";
    private GameServer server;
    private ActivityController<MainActivity> game;

    @Before
    public void startGame() throws Exception {
        // Latest version 1 is the same-version case of UpdateTest, so no update dialog competes
        // with the pay dialog; port 0 picks a free port.
        server = new GameServer(1, File.createTempFile("new", ".apk"), 0);
        System.setProperty("bsqb.server", server.url());
        // Stub state is static and survives from one test to the next, so it is reset before each
        // activity is built.
        EVALUATED.clear();
        WXAPIFactory.SENT.clear();
        WXAPIFactory.setWXAppInstalled(false);
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
        PayTask.setResultStatus("6001");
        game = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private Dialog ask(int cmd, int amount) throws Exception {
        // The command comes from a thread other than the main one, as from the game, and join
        // ensures the UI-thread work is queued before idling.
        Thread gameThread = new Thread(() -> JsBridge.jsToJava(cmd, String.format(ORDER, amount)));
        gameThread.start();
        gameThread.join();
        // idleUntil gives up after about 15 seconds, and the test then sees whatever dialog
        // exists.
        UpdateTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private List<String> toGame(int calls) throws Exception {
        // Returns the shared EVALUATED list itself once it has at least calls entries, so
        // comparing it with a whole list also checks that no extra scripts came.
        UpdateTest.idleUntil(() -> EVALUATED.size() >= calls);
        return EVALUATED;
    }

    @Test
    public void payCommandShowsTheDialogAndClosingIsNotPaid() throws Exception {
        Dialog dialog = ask(1, 600);
        // With WeChat not installed, its option is disabled and a toast says so when the dialog
        // opens.
        assertEquals("支付：6.00元", ((TextView) dialog.findViewById(R.id.amount)).getText().toString());
        assertFalse(dialog.findViewById(R.id.wechatpay).isEnabled());
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast());
        // Closing without paying still answers the game, with false.
        dialog.findViewById(R.id.close).performClick();
        assertEquals(Arrays.asList("JsBridge.isPaySuccess(false)"), toGame(1));
    }

    @Test
    public void alipayTellsTheGameWhetherItPaid() throws Exception {
        // The default status 6001 is not a success, so the first payment reports false; with 9000
        // the second reports true.
        ask(1, 600).findViewById(R.id.paybutton).performClick();
        assertEquals(Arrays.asList("JsBridge.isPaySuccess(false)"), toGame(1));
        assertEquals("支付宝支付失败", ShadowToast.getTextOfLatestToast());
        PayTask.setResultStatus("9000");
        ask(1, 600).findViewById(R.id.paybutton).performClick();
        // EVALUATED is not cleared between the two payments, so the second answer sits at index 1.
        assertEquals("JsBridge.isPaySuccess(true)", toGame(2).get(1));
        assertEquals("支付宝支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badOrderIsNotPaid() throws Exception {
        // GameServer rejects amount 0 (amount <= 0), so Alipay never runs. The game gets false,
        // and the latest toast is still the WeChat notice from opening the dialog.
        ask(1, 0).findViewById(R.id.paybutton).performClick();
        assertEquals(Arrays.asList("JsBridge.isPaySuccess(false)"), toGame(1));
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatPaysThroughTheEntryActivity() throws Exception {
        WXAPIFactory.setWXAppInstalled(true);
        // With WeChat installed and answering ERR_OK, the stub records the PayReq and starts
        // WXPayEntryActivity carrying the answer.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
        Dialog dialog = ask(1, 600);
        dialog.findViewById(R.id.wechatpay).performClick();
        dialog.findViewById(R.id.paybutton).performClick();
        UpdateTest.idleUntil(() -> !WXAPIFactory.SENT.isEmpty());
        PayReq req = (PayReq) WXAPIFactory.SENT.get(0);
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        // These match the server's data: prepayId is "wx" plus part of a hash, and sign is 64 hex
        // digits of SHA-256.
        assertTrue(req.prepayId.startsWith("wx") && req.sign.length() == 64 && !req.nonceStr.isEmpty());
        // Robolectric only records a started activity, so the test builds WXPayEntryActivity from
        // that intent itself to deliver the answer.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        assertEquals(Arrays.asList("JsBridge.isPaySuccess(true)"), toGame(1));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatPaidByTheGameIsToldOnReturn() throws Exception {
        WXAPIFactory.setWXAppInstalled(true);
        // With command 2 the game pays through WeChat itself. The app first tells it false, then
        // true once the activity pauses and resumes.
        Dialog dialog = ask(2, 600);
        dialog.findViewById(R.id.wechatpay).performClick();
        dialog.findViewById(R.id.paybutton).performClick();
        assertEquals(Arrays.asList("JsBridge.wechatNativePay(false)"), toGame(1));
        game.pause().resume();
        assertEquals(Arrays.asList("JsBridge.wechatNativePay(false)", "JsBridge.wechatNativePay(true)"), toGame(2));
    }
}
