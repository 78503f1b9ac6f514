/*
 * Checks which plugin instances the bridge registers at start, which URL it loads, and which
 * Firebase flag it evaluates, both with and without a FirebaseApp.
 */
package vn.renravo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start, with and without a FirebaseApp. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void deleteFirebase() {
        // Removes any FirebaseApp so the next test starts without one.
        FirebaseApp.getApps(RuntimeEnvironment.getApplication()).forEach(FirebaseApp::delete);
    }

    /**
     * Counts exact matches of the whole evaluated script.
     */
    private static long evaluated(String script) {
        return ShadowLog.getLogsForTag("WebView").stream().filter(l -> l.msg.equals("evaluate " + script)).count();
    }

    @Test
    public void startsTheBridgeWithTheSafePushPluginWithoutFirebase() {
        Bridge bridge = Launch.launch(new Intent(), false).get().getBridge();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Without Firebase, the safe plugin is registered under the stock PushNotifications name.
        assertTrue(bridge.getPlugin("PushNotifications").getInstance() instanceof MainActivity.OrvSafePushPlugin);
        assertTrue(bridge.getPlugin("OrvPush").getInstance() instanceof MainActivity.OrvPushPlugin);
        assertTrue(bridge.getPlugin("OrvAge").getInstance() instanceof MainActivity.OrvAgePlugin);
        assertEquals("https://messages.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // the page started, became visible and loaded
        assertEquals(3, evaluated("window.ORV_FCM_OK=false;"));
    }

    @Test
    public void keepsTheStockPushPluginWithFirebase() {
        PluginCallsTest.initFirebase();
        Bridge bridge = Launch.launch(new Intent(), false).get().getBridge();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // With Firebase, the stock plugin class itself is kept.
        assertEquals(PushNotificationsPlugin.class, bridge.getPlugin("PushNotifications").getInstance().getClass());
        // The flag is evaluated as true the same three times.
        assertEquals(3, evaluated("window.ORV_FCM_OK=true;"));
    }
}
