/*
 * Checks how OrvAge.check turns Play age-signal answers into the JSON the page gets back. The
 * factory is shadowed so the plugin gets a FakeAgeSignalsManager in place of Play's. Each test
 * queues the fake's next features result, access status, age signals result or exception. It then
 * makes the call the way the page does and compares the "data" object with a string built by
 * shape. A fresh fake is made before every launch, and it starts with an empty feature set.
 */
package vn.renravo.chat;

import static org.junit.Assert.assertEquals;
import static vn.renravo.chat.PageCall.answer;

import android.content.Context;
import android.content.Intent;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.ApplicableAgeFeaturesResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** OrvAge.check's answers from Play, through the SDK's own FakeAgeSignalsManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrvAgeTest.FakeFactory.class,
    instrumentedPackages = "com.google.android.play.agesignals.AgeSignalsManagerFactory")
public class OrvAgeTest {
    /** Hands the plugin the fake in place of Play's manager. */
    @Implements(AgeSignalsManagerFactory.class)
    public static class FakeFactory {
        static FakeAgeSignalsManager fake;

        /**
         * AgeSignalsManagerFactory is listed in instrumentedPackages so this shadow can replace
         * create and hand the plugin the fake.
         */
        @Implementation
        protected static AgeSignalsManager create(Context context) { return fake; }
    }

    private MainActivity activity;

    @Before
    public void launch() {
        FakeFactory.fake = new FakeAgeSignalsManager();
        // With no arguments this queues an empty feature set, so tests that never call features
        // run with no mandatory feature.
        features();
        activity = Launch.launch(new Intent(), false).get();
    }

    /**
     * Set.of throws on a duplicate or null element, so each feature may be passed once.
     */
    private static void features(Integer... features) {
        FakeFactory.fake.setNextApplicableAgeFeaturesResult(ApplicableAgeFeaturesResult.builder().setFeatures(Set.of(features)).build());
    }

    private static void status(Integer status) {
        FakeFactory.fake.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build());
    }

    /**
     * answer fails unless exactly one answer comes back; only its "data" object is compared.
     */
    private String check(String options) throws Exception {
        return answer(activity, "OrvAge", "check", options).getJSONObject("data").toString();
    }

    /**
     * The comparison is plain string equality, so key order and value types must match the
     * plugin's output exactly. A null source or error is turned into JSONObject.NULL because
     * putting a Java null would drop the key.
     */
    private static String shape(boolean mandatory, String status, Object lower, Object upper, String source, String error) throws Exception {
        return new JSONObject().put("supported", true).put("mandatory", mandatory).put("status", status)
            .put("age_lower", lower).put("age_upper", upper).put("source", source == null ? JSONObject.NULL : source)
            .put("error_code", error == null ? JSONObject.NULL : error).put("sdk", "0.0.6").toString();
    }

    @Test
    public void mandatorySharingReadsTheAgeRangeAndItsSource() throws Exception {
        // The test expects feature 1 to make mandatory true, access status 1 to read "shared", and
        // range source 2 to read "tier_b".
        features(1);
        status(1);
        FakeFactory.fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(13).setAgeUpper(15).setAgeRangeSource(2).build());
        assertEquals(shape(true, "shared", 13, 15, "tier_b", null), check("{}"));
    }

    @Test
    public void aPromptAsksForAccessAndNamesTheStatus() throws Exception {
        // With prompt set and no mandatory feature, the queued access status alone decides the
        // answer; status 0 is expected as an error with code status_unspecified.
        status(2);
        assertEquals(shape(false, "not_shared", JSONObject.NULL, JSONObject.NULL, null, null), check("{\"prompt\":true}"));
        status(3);
        assertEquals(shape(false, "verification_required", JSONObject.NULL, JSONObject.NULL, null, null), check("{\"prompt\":true}"));
        status(0);
        assertEquals(shape(false, "error", JSONObject.NULL, JSONObject.NULL, null, "status_unspecified"), check("{\"prompt\":true}"));
    }

    @Test
    public void aFailureAfterTheFeaturesCheckKeepsMandatory() throws Exception {
        features(1);
        // The features check succeeds first, so mandatory is expected to stay true even though
        // access then fails; code -3 is expected as network_error.
        FakeFactory.fake.setNextRequestAgeSignalsAccessException(new AgeSignalsException(-3));
        assertEquals(shape(true, "error", JSONObject.NULL, JSONObject.NULL, null, "network_error"), check("{}"));
    }

    @Test
    public void noMandatoryFeatureAndNoPromptIsNotRequested() throws Exception {
        // No feature, no prompt and nothing queued for access: the check is expected to report
        // not_requested without asking Play.
        assertEquals(shape(false, "not_requested", JSONObject.NULL, JSONObject.NULL, null, null), check("{\"prompt\":false}"));
    }
}
