// Stand-in for a phone: starts the game's stand-in server (latest version 2, serving the app's own resource APK)
// and MainActivity under Robolectric, then runs the main looper for ten seconds, printing the app's log.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zw.bsqb.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class Device {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = new GameServer(2, new File("target/resources.ap_"), 0);
        System.setProperty("bsqb.server", server.url());
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        server.stop();
    }
}
