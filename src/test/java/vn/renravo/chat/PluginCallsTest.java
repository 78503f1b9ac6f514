/*
 * Sends the page's calls to PushNotifications, OrvPush and OrvAge through the bridge, the same
 * path the page uses. The answers are compared by error code or data field. Whether a FirebaseApp
 * exists is the switch these tests turn: initFirebase starts one in the shared Robolectric
 * application, and @After deletes every app.
 */
package vn.renravo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.renravo.chat.PageCall.answer;

import android.Manifest;
import android.content.Intent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The page's calls to PushNotifications, OrvPush and OrvAge. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {
    /**
     * A fresh, non-debuggable activity per test, so the QA hook stays off.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Launch.launch(new Intent(), false).get();
    }

    @After
    public void deleteFirebase() {
        // FirebaseApp keeps its apps in a process-wide registry; without this, the next
        // initializeApp under the default name would throw because one already exists.
        FirebaseApp.getApps(RuntimeEnvironment.getApplication()).forEach(FirebaseApp::delete);
    }

    /** A FirebaseApp as a google-services config would start one. */
    static void initFirebase() {
        // Package-private and static so StartTest can start Firebase the same way.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setProjectId("renravo").setApiKey("key").build());
    }

    @Test
    public void pushWithoutFirebaseRejectsRegisterAndResolvesUnregister() throws Exception {
        // Without Firebase, register is expected to be rejected with fcm_not_configured, yet
        // unregister still resolves.
        JSONObject register = answer(activity, "PushNotifications", "register", "{}");
        assertFalse(register.getBoolean("success"));
        assertEquals("fcm_not_configured", register.getJSONObject("error").getString("code"));
        assertTrue(answer(activity, "PushNotifications", "unregister", "{}").getBoolean("success"));
    }

    @Test
    public void pushWithFirebaseHandsOnToTheStockPlugin() throws Exception {
        // With Firebase the stock plugin takes register, which is expected to fail here with
        // register_failed.
        initFirebase();
        JSONObject register = answer(activity, "PushNotifications", "register", "{}");
        assertEquals("register_failed", register.getJSONObject("error").getString("code"));
        assertTrue(answer(activity, "PushNotifications", "unregister", "{}").getBoolean("success"));
        // Unregister is expected to report success even though its failure is logged under
        // RenravoPush.
        assertTrue(ShadowLog.getLogsForTag("RenravoPush").stream().anyMatch(l -> l.msg.startsWith("unregister failed: ")));
    }

    @Test
    public void pushPermissionsAreAskedForReceive() throws Exception {
        JSONObject check = answer(activity, "PushNotifications", "checkPermissions", "{}");
        assertEquals("prompt", check.getJSONObject("data").getString("receive"));
        // call rather than answer, so the test does not require exactly one reply; it only checks
        // what permission the activity asked for.
        PageCall.call(activity, "PushNotifications", "requestPermissions", "{}");
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void fcmReadyTellsWhetherAFirebaseAppIsUp() throws Exception {
        // The same activity answers false, then true, so fcmReady reads Firebase's state at call
        // time rather than at start.
        assertFalse(answer(activity, "OrvPush", "fcmReady", "{}").getJSONObject("data").getBoolean("ok"));
        initFirebase();
        assertTrue(answer(activity, "OrvPush", "fcmReady", "{}").getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void ageCheckWithoutPlayIsUnsupportedWithPlaysErrorCode() throws Exception {
        // No factory shadow here, so the real Play manager runs and is expected to find no Play
        // Store: supported is false and the error code is play_store_not_found.
        JSONObject data = answer(activity, "OrvAge", "check", "{\"prompt\":true}").getJSONObject("data");
        assertEquals("{\"supported\":false,\"mandatory\":false,\"status\":\"error\",\"age_lower\":null,\"age_upper\":null,"
            + "\"source\":null,\"error_code\":\"play_store_not_found\",\"sdk\":\"0.0.6\"}", data.toString());
    }
}
