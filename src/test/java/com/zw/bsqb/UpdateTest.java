/*
 * Robolectric tests of the start-up update check and the APK download. Each test points the app at
 * a local GameServer, or at an unreachable or wrong address, through bsqb.server, then builds
 * MainActivity. It polls the main looper with idleUntil while requests run on real background
 * threads. The cases cover no answer, a rejected check, same version and newer version, and the
 * toast helper on a thread without a Looper. They also cover the download: accepting, writing the
 * file, installing through FileProvider, retrying after failure, and stopping and resuming when
 * the network drops.
 */
package com.zw.bsqb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.inf.IEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private GameServer server;
    /**
     * 300 000 bytes are about 19 GameServer chunks of 16 KiB with a 100 ms pause between them, so
     * a download takes nearly 2 seconds and its progress can be seen.
     */
    private final byte[] apk = new byte[300_000];

    /**
     * Used by PayTest too. It alternates idling the main looper with 50 ms sleeps so work posted
     * from background threads runs. After 300 rounds, about 15 seconds, it gives up without
     * failing and leaves that to the caller's assertion. It idles once more at the end.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, returning null if
     * none; this lets tests find buttons and titles without knowing their ids.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The instanceof check in the condition keeps views that are not groups from being
        // searched for children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Seed 7 gives the same bytes every run, and the same bytes are served as the APK, so a
     * download can be compared with apk byte for byte.
     */
    private MainActivity start(int latestVersion) throws Exception {
        new Random(7).nextBytes(apk);
        File file = File.createTempFile("new", ".apk");
        Files.write(file.toPath(), apk);
        server = new GameServer(latestVersion, file, 0);
        // Set before the activity is built, because onCreate starts the update check at once.
        System.setProperty("bsqb.server", server.url());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View decor(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static map, and each test has an external cache dir of its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Without clearing, a root remembered from an earlier test's cache dir would not match
        // this test's files.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() throws Exception {
        // Some tests never start a server, so it can be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startSetsUpAndToldWhenNoServerAnswers() throws Exception {
        // Port 1 on loopback normally refuses connections, so the check ends in an IOException.
        System.setProperty("bsqb.server", "http://127.0.0.1:1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // mApi is set in onCreate whether or not the check succeeds.
        assertNotNull(MainActivity.mApi);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("检查更新失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        MainActivity activity = start(2);
        // The update dialog is looked for in the activity's decor view, where its title is found.
        idleUntil(() -> findText(decor(activity), "发现最新版本") != null);
        assertNotNull(findText(decor(activity), "发现最新版本"));
    }

    @Test
    public void sameVersionLetsTheGameGoOn() throws Exception {
        MainActivity activity = start(1);
        // The MainActivity log line marks that no newer version was reported, and the update
        // dialog must then be absent.
        idleUntil(() -> !ShadowLog.getLogsForTag("MainActivity").isEmpty());
        assertEquals("已是最新版本，进入游戏", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        assertNull(findText(decor(activity), "发现最新版本"));
    }

    @Test
    public void rejectedCheckIsToldToTheUser() throws Exception {
        server = new GameServer(2, File.createTempFile("new", ".apk"), 0);
        // Every request now goes to /nowhere/..., which GameServer answers with 404, so the check
        // gets an HTTP error instead of JSON.
        System.setProperty("bsqb.server", server.url() + "/nowhere");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("检查更新失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastFromAThreadWithoutLooperShowsAndReturns() throws Exception {
        ToastUtils.toast = null;
        Thread thread = new Thread(() -> ToastUtils.show(RuntimeEnvironment.getApplication(), "检查更新失败，请检查网络"));
        thread.start();
        // The call must return on a thread without a Looper: join waits at most 5 seconds, then
        // the thread must be finished.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The toast shows only once the main looper runs.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("检查更新失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    private MainActivity startDownload() throws Exception {
        // Registers 1000 blocks, all free, for / so StatFs reports free space there.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        // Granting these beforehand means a permission check passes at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start(2);
        idleUntil(() -> findText(decor(activity), "确定") != null);
        // 确定 is clicked on the update dialog, and this is what starts the download.
        findText(decor(activity), "确定").performClick();
        // Advances the main looper clock by a second so that delayed posts after the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static File download(MainActivity activity) {
        return new File(activity.getExternalCacheDir(), "download/xiyou.apk");
    }

    @Test
    public void okDownloadsTheNewApk() throws Exception {
        MainActivity activity = startDownload();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The start of the install activity marks that the download finished.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(apk, Files.readAllBytes(download(activity).toPath()));
        // The progress text, found by its tag, must be a percentage such as 37%, and never 0% or a
        // leading zero.
        String progress = ((TextView) dialog.findViewById(android.R.id.content).findViewWithTag("TextView_2")).getText().toString();
        assertTrue(progress, progress.matches("[1-9][0-9]*%"));
    }

    @Test
    public void completedDownloadIsInstalled() throws Exception {
        // Latest version 1 keeps the update dialog away, so the file is written by hand and the
        // listener is called directly.
        MainActivity activity = start(1);
        download(activity).getParentFile().mkdirs();
        Files.write(download(activity).toPath(), apk);
        activity.onTaskComplete(null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zw.bsqb.fileProvider/download/xiyou.apk", install.getData().toString());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        MainActivity activity = start(1);
        // Calling the listener directly stands in for an Aria task that failed.
        activity.onTaskFail(null, new Exception("timeout"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络异常，请检查后重试！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void lostNetworkStopsTheDownloadUntilItComesBack() throws Exception {
        MainActivity activity = startDownload();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network and broadcasting CONNECTIVITY_ACTION must stop the Aria task
        // and show the no-network dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DownloadEntity task = Aria.download(activity).getTaskList().get(0);
        idleUntil(() -> Aria.download(activity).getDownloadEntity(task.getId()).getState() == IEntity.STATE_STOP);
        assertEquals(IEntity.STATE_STOP, Aria.download(activity).getDownloadEntity(task.getId()).getState());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("暂无网络连接，请检查！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Restoring the network and broadcasting again must resume the task, close that dialog and
        // complete the same bytes.
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(!dialog.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(download(activity).toPath()));
    }
}
