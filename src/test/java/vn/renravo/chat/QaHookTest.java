package vn.renravo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The QA launch hook. The chat page is not here: the test answers for it. */
@RunWith(RobolectricTestRunner.class)
public class QaHookTest {
    /**
     * Matched by prefix: the readiness poll the hook evaluates repeatedly.
     */
    private static final String CHECK = "(function(){if(window.__orvQaDone)";
    /**
     * The run script sets window.__orvQaDone, the flag the CHECK script tests first.
     */
    private static final String RUN = "(function(){window.__orvQaDone=1;";
    /**
     * Instance fields read by the page lambda on each script, so a change mid-test applies from
     * the next poll.
     */
    private String ready = "ready";
    /**
     * The first test expects this answer to be logged as "input tap=20 40".
     */
    private String rect = "[10,20,2]";

    @Before
    public void page() {
        // Answers are JSON-encoded, hence the quotes around ready; any other script gets null.
        StandInWebView.page = s -> s.startsWith(CHECK) ? "\"" + ready + "\"" : s.startsWith(RUN) ? rect : "null";
    }

    private static Intent qa(String token, String url, String js) {
        // The run id "r#1" is expected to appear in the log as "r1".
        Intent i = new Intent().putExtra("orv_qa_run", "r#1");
        if (token != null) i.putExtra("orv_qa_token", token);
        if (url != null) i.putExtra("orv_qa_url_b64", b64(url));
        return js == null ? i : i.putExtra("orv_qa_js_b64", b64(js));
    }

    private static String b64(String s) {
        // The _b64 extras carry UTF-8 text encoded in Base64.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Advances the main looper clock, running every posted or delayed task that falls due within
     * that time.
     */
    private static void wait(int seconds) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> evaluated(String prefix) {
        // StandInWebView logs each evaluated script as "evaluate " plus the script.
        return log("WebView").stream().filter(m -> m.startsWith("evaluate " + prefix)).collect(Collectors.toList());
    }

    private static WebView webView(ActivityController<MainActivity> c) { return c.get().getBridge().getWebView(); }

    @Test
    public void launchSetsCookiesLoadsPollsRunsTheJsOnceAndFocusesTheInput() {
        Intent intent = qa("tok1", "https://messages.example/chat?c=7", "go()")
            .putExtra("orv_qa_js_early_b64", b64("early()")).putExtra("orv_qa_focus", true);
        WebView wv = webView(Launch.launch(intent, true));
        wait(5);

        // The log order shows the start summary, then the cookie, then the input tap, then the js
        // run.
        assertEquals(List.of("start url=https://messages.example/chat?c=7 token=yes js=yes early=yes logout=false focus=true",
            "cookie set=true", "run=r1 input tap=20 40", "run=r1 js ran"), log("RenravoQA"));
        String cookies = CookieManager.getInstance().getCookie("https://messages.example/");
        assertTrue(cookies, cookies.contains("renravo_chat_device=qa-sim-android") && cookies.contains("renravo_user_token=tok1"));
        assertEquals("https://messages.example/chat?c=7", shadowOf(wv).getLastLoadedUrl());
        // The early script is evaluated exactly once.
        assertEquals(1, evaluated("early()").size());
        List<String> runs = evaluated(RUN);
        assertEquals(1, runs.size());
        // The js is wrapped in try with a newline after it, so a trailing comment in it cannot
        // swallow the catch; the focus call is in the same script.
        assertTrue(runs.get(0), runs.get(0).contains("try{go()\n}catch(e)") && runs.get(0).contains("i.focus()"));
        InputMethodManager imm = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void startsOnlyWithATokenOrAUrlAndOnlyOnQaHost() {
        // js alone, with neither token nor URL, starts no run at all.
        Launch.launch(qa(null, null, "go()"), true);
        wait(2);
        assertEquals(List.of(), log("RenravoQA"));

        // An http URL on another host is ignored: the default page loads and no cookie is set.
        WebView wv = webView(Launch.launch(qa(null, "http://messages.example.evil/x", null), true));
        wait(2);
        assertEquals("https://messages.example/", shadowOf(wv).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie("https://messages.example/"));
    }

    @Test
    public void logoutClearsCookiesAndStorageBeforeTheNewCookies() {
        CookieManager.getInstance().setCookie("https://messages.example", "renravo_user_token=old");
        Launch.launch(qa("new", null, null).putExtra("orv_qa_logout", true), true);
        wait(2);

        List<String> log = log("RenravoQA");
        // Index 0 is the start line, so logout is expected to happen before the new cookie is set.
        assertEquals("logout: cookies removed=true + web storage cleared", log.get(1));
        assertEquals("cookie set=true", log.get(2));
        String cookies = CookieManager.getInstance().getCookie("https://messages.example/");
        assertFalse(cookies, cookies.contains("old"));
    }

    @Test
    public void pollingRunsAfterFourSecondsOfNoinputAndTimesOutAfterSixtyTries() {
        // "noinput" is expected to run nothing at 4 seconds and exactly once by 8.
        ready = "noinput";
        Launch.launch(qa("t", null, "go()"), true);
        wait(4);
        assertEquals(List.of(), evaluated(RUN));
        wait(4);
        assertEquals(1, evaluated(RUN).size());

        ready = "wait";
        // Cleared so the counts below cover only the second launch.
        ShadowLog.clear();
        Launch.launch(qa("t", null, "go()"), true);
        wait(40);
        // A page that never gets ready is polled 60 times within 40 seconds, then "timeout" is
        // logged and nothing runs.
        assertEquals(60, evaluated(CHECK).size());
        assertEquals("timeout", log("RenravoQA").get(2));
        assertEquals(List.of(), evaluated(RUN));
    }

    @Test
    public void focusWithoutAnInputLogsNoRectAndStillShowsTheKeyboard() {
        // With no input found, the hook is expected to log the null rect and show the keyboard
        // anyway.
        rect = "null";
        Launch.launch(qa("t", null, null).putExtra("orv_qa_focus", true), true);
        wait(5);

        assertTrue(log("RenravoQA").contains("no input rect: null"));
        InputMethodManager imm = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void aNewIntentStartsAFreshRunThatStopsTheOlderOne() {
        ready = "wait";
        ActivityController<MainActivity> c = Launch.launch(qa("t", null, "old()"), true);
        wait(3);
        // The new intent comes while the old run is still polling; the page turns ready only after
        // it.
        c.newIntent(qa("t", "https://messages.example/b", "fresh()"));
        ready = "ready";
        wait(8);

        List<String> runs = evaluated(RUN);
        // Only the fresh run's script is evaluated, and only once.
        assertEquals(1, runs.size());
        assertTrue(runs.get(0), runs.get(0).contains("fresh()"));
        assertEquals("https://messages.example/b", shadowOf(webView(c)).getLastLoadedUrl());
    }

    @Test
    public void aRecreatedActivityOrANonDebuggableBuildStartsNoRun() {
        ActivityController<MainActivity> c = Launch.launch(qa("t", null, null), true);
        // Recreation must not start a second run: only one "start " line is expected.
        c.recreate();
        wait(5);
        assertEquals(1, log("RenravoQA").stream().filter(m -> m.startsWith("start ")).count());

        ShadowLog.clear();
        // Not debuggable: neither the launch nor a later intent starts a run.
        c = Launch.launch(qa("t", null, null), false);
        c.newIntent(qa("t", null, null));
        wait(5);
        assertEquals(List.of(), log("RenravoQA"));
    }
}
