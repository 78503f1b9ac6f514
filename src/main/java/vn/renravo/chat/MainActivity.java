/*
 * Hosts the app's Capacitor web view and adds native plugins: a push-readiness probe, a push
 * wrapper used when Firebase has no app, and a Google Play Age Signals bridge. onCreate probes
 * Firebase once, picks the plugin set before the bridge starts, and tells each loaded page the
 * result through window.ORV_FCM_OK. On debuggable builds, a launch or new intent carrying QA
 * extras starts a test run. After a delay it optionally clears cookies and storage, sets session
 * cookies, loads a page on the QA host, polls it until ready and then runs injected script. The
 * qaGen counter is shared state that lets a newer intent cancel the polling and running of an
 * older one.
 */
package vn.renravo.chat;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.ApplicableAgeFeaturesRequest;
import com.google.android.play.agesignals.model.AgeRangeSource;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.agesignals.model.ApplicableAgeFeature;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String QA_TAG = "RenravoQA";
    /** URL cua luong QA chi duoc phep tro ve host nay. */
    private static final String QA_HOST = "messages.example";
    private static final String PUSH_TAG = "RenravoPush";

    /**
     * Firebase da init chua? true -> dung plugin PushNotifications goc;
     * false -> thay bang OrvSafePushPlugin de push khong lam crash app.
     */
    private boolean fcmOk = false;

    /** Kiem tra FirebaseApp bang reflection, khong link truc tiep toi Firebase. */
    static boolean fcmReady(android.content.Context ctx) {
        try {
            // Reflection keeps this method usable when Firebase is absent: a missing class or
            // method lands in the catch and yields false.
            Object apps = Class.forName("com.google.firebase.FirebaseApp")
                .getMethod("getApps",android.content.Context.class).invoke(null,ctx);
            // True only when getApps returns a non-empty List; an empty list means the library is
            // present but no app was initialised, which counts as not ready.
            return apps instanceof java.util.List && !((java.util.List<?>)apps).isEmpty();
        } catch (Throwable t) { return false; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Probed once here and reused for both the plugin choice and the page flag; the OrvPush
        // plugin probes again on each call instead.
        fcmOk = fcmReady(this);
        // Plugin rieng phai nam trong initialPlugins truoc super.onCreate().
        // OrvSafePushPlugin chi thay the PushNotifications khi thieu Firebase.
        initialPlugins.add(OrvPushPlugin.class);
        initialPlugins.add(OrvAgePlugin.class);
        if (!fcmOk) {
            Log.w(PUSH_TAG, "FirebaseApp not initialized -> push disabled (OrvSafePushPlugin)");
            // Registered under the same JS name as the stock push plugin, PushNotifications, so
            // page code calls the wrapper without changes.
            initialPlugins.add(OrvSafePushPlugin.class);
        }
        super.onCreate(savedInstanceState);

        // Bao trang thai FCM cho page o moi giai doan nap trang cua webview.
        if (getBridge() != null) {
            // The flag is baked into a fixed statement such as "window.ORV_FCM_OK=false;" and
            // re-run at page start, commit and load, so the value exists whichever stage the
            // page's scripts read it, including after navigations that reset window.
            final String js = "window.ORV_FCM_OK=" + fcmOk + ";";
            getBridge().addWebViewListener(new WebViewListener() {
                @Override public void onPageStarted(android.webkit.WebView view) { view.evaluateJavascript(js, null); }
                @Override public void onPageCommitVisible(android.webkit.WebView view, String url) { view.evaluateJavascript(js, null); }
                @Override public void onPageLoaded(android.webkit.WebView view) { view.evaluateJavascript(js, null); }
            });
        }

        // QA-launch hook — chi chay tren build debuggable, va khong chay lai
        // khi activity duoc tao lai tu state da luu.
        if (savedInstanceState == null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The launch intent is handled here because onNewIntent ignores calls made before
            // created is set.
            qaIfRequested(getIntent());
        }
        created = true;
    }

    /** BridgeActivity.load() also hands the launch intent to onNewIntent inside super.onCreate():
        only intents that arrive after onCreate start a QA run there. */
    private boolean created = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Chi chay luong QA tren build debuggable.
        if (created && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Each accepted intent bumps qaGen inside qaIfRequested, so a new intent supersedes
            // any run still polling.
            qaIfRequested(intent);
        }
    }

    /** Doc extra base64 (UTF-8); thieu hoac sai dinh dang -> chuoi rong. */
    private static String qaB64(Intent intent, String key) {
        String b64 = intent.getStringExtra(key);
        if (b64 == null || b64.isEmpty()) return "";
        // Base64.DEFAULT accepts line breaks; the bytes are read as UTF-8 and malformed sequences
        // are replaced rather than thrown, so only bad Base64 reaches the catch.
        try { return new String(android.util.Base64.decode(b64, android.util.Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return ""; }
    }

    /** Generation guard: moi intent QA tang len 1; poll/run cu tu dung
        neu generation da doi. */
    private int qaGen = 0;
    /** Id cua lan chay QA, chi dung trong log. */
    private String qaRunId = "";

    /** JS chay o dau moi page (onPageStarted). */
    private String qaEarly = "";
    private boolean qaListenerAdded = false;

    private void qaIfRequested(Intent intent) {
        if (intent == null) return;
        String tok = intent.getStringExtra("orv_qa_token");
        String url = qaB64(intent, "orv_qa_url_b64");
        String js = qaB64(intent, "orv_qa_js_b64");
        boolean qaFocus = intent.getBooleanExtra("orv_qa_focus", false);
        boolean qaLogout = intent.getBooleanExtra("orv_qa_logout", false);
        String early = qaB64(intent, "orv_qa_js_early_b64");
        // A run needs a token or a URL; a script, early script, logout or focus flag alone is
        // ignored. Example: only orv_qa_js_b64 set returns here without logging.
        if ((tok == null || tok.isEmpty()) && url.isEmpty()) return;
        // Chi chap nhan URL thuoc QA_HOST, khac thi ve trang chu.
        if (!url.startsWith("https://" + QA_HOST + "/")) url = "https://" + QA_HOST + "/";
        // Pre-increment gives this run a generation above every earlier one; qaPoll and qaRun
        // compare it with the live qaGen and stop once a later intent has bumped it.
        final int gen = ++qaGen;
        final String rid = intent.getStringExtra("orv_qa_run");
        // Keeps only letters, digits, underscore and hyphen; e.g. "run 7/a" becomes "run7a", and a
        // missing extra gives "".
        qaRunId = rid == null ? "" : rid.replaceAll("[^A-Za-z0-9_-]", "");
        // Logs only whether a token and scripts were supplied, never their contents.
        Log.i(QA_TAG, "start url=" + url + " token=" + (tok != null && !tok.isEmpty() ? "yes" : "no")
            + " js=" + (js.isEmpty() ? "no" : "yes") + " early=" + (early.isEmpty() ? "no" : "yes")
            + " logout=" + qaLogout + " focus=" + qaFocus);
        // Stored in a field rather than captured, so the single listener added below always runs
        // the newest run's early script, on this and every later page start; an empty value turns
        // it off.
        qaEarly = early;
        final String launchUrl = url;
        // Main-looper handler so every delayed step and WebView call stays on the UI thread.
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Doi 1s cho bridge/webview san sang.
        handler.postDelayed(() -> {
            // If the bridge or its WebView is still missing after the one-second wait, the run is
            // dropped, not retried.
            if (getBridge() == null || getBridge().getWebView() == null) { Log.w(QA_TAG, "no webView"); return; }
            final android.webkit.WebView wv = getBridge().getWebView();
            // Guard keeps one early-script listener per activity, however many QA intents arrive.
            if (!qaListenerAdded) {
                qaListenerAdded = true;
                getBridge().addWebViewListener(new WebViewListener() {
                    @Override public void onPageStarted(android.webkit.WebView view) {
                        if (!qaEarly.isEmpty()) {
                            view.evaluateJavascript(qaEarly, null);
                        }
                    }
                });
            }
            Runnable doLoad = () -> {
                wv.loadUrl(launchUrl);
                // Polling starts right after loadUrl with the current uptime, which qaPoll uses
                // for its four-second no-input cutoff.
                qaPoll(handler, wv, js, qaFocus, gen, SystemClock.uptimeMillis(), 60);
            };
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setAcceptCookie(true);
            Runnable doCookiesThenLoad = () -> {
                if (tok != null && !tok.isEmpty()) {
                    qaSetCookies(cm, tok, doLoad);
                } else {
                    doLoad.run();
                }
            };
            // With logout the order is: remove all cookies, flush, clear web storage, then set
            // cookies and load, all inside the asynchronous removal callback; without logout it
            // goes straight to cookies.
            if (qaLogout) {
                cm.removeAllCookies(removed -> {
                    cm.flush();
                    // Logout: xoa ca cookie lan web storage truoc khi nap lai.
                    android.webkit.WebStorage.getInstance().deleteAllData();
                    Log.i(QA_TAG, "logout: cookies removed=" + removed + " + web storage cleared");
                    doCookiesThenLoad.run();
                });
            } else {
                doCookiesThenLoad.run();
            }
        }, 1000);
    }

    private void qaSetCookies(android.webkit.CookieManager cm, String tok, Runnable after) {
        // Both cookies are Secure, path /, and last 86400 seconds, one day. The device cookie is
        // set without a callback; only the token cookie's callback continues, after a flush, so
        // the load starts once the token is stored.
        cm.setCookie("https://" + QA_HOST, "renravo_chat_device=qa-sim-android; Path=/; Secure; Max-Age=86400");
        cm.setCookie("https://" + QA_HOST,
            "renravo_user_token=" + tok + "; Path=/; Secure; HttpOnly; Max-Age=86400",
            ok -> { cm.flush(); Log.i(QA_TAG, "cookie set=" + ok); after.run(); });
    }

    private void qaPoll(final android.os.Handler handler, final android.webkit.WebView wv,
                        final String js, final boolean qaFocus, final int gen,
                        final long pollStartedAt, int tries) {
        // Stale generation: a newer QA intent took over, so this chain ends silently.
        if (gen != qaGen) return;
        // With 60 tries and 500 ms between them the poll gives up after roughly 30 seconds plus
        // script time, logging timeout.
        if (tries <= 0) { Log.w(QA_TAG, "timeout"); return; }
        // Returns "done" if qaRun already marked the page, "wait" while off the QA host or still
        // loading, "noinput" without the ochInput element, otherwise "ready" unless the query
        // holds c= and the input still has zero width. JSONObject.quote turns QA_HOST into a valid
        // JS string literal.
        String check =
            "(function(){if(window.__orvQaDone)return 'done';"
            + "if(location.host!==" + org.json.JSONObject.quote(QA_HOST) + "||document.readyState==='loading')return 'wait';"
            + "var i=document.getElementById('ochInput');if(!i)return 'noinput';"
            + "return (location.search.indexOf('c=')<0||i.getBoundingClientRect().width>0)?'ready':'wait';})()";
        wv.evaluateJavascript(check, result -> {
            // evaluateJavascript returns the value JSON-encoded, so "\"ready\"" becomes ready once
            // quotes are stripped; a null result becomes "" and is treated as wait.
            String r = (result == null ? "" : result.replace("\"", ""));
            if ("done".equals(r)) return;
            // A page with no input still gets the script once 4000 ms have passed since polling
            // began; e.g. noinput at 4.2 s counts as ready, at 3.5 s it keeps polling.
            if ("noinput".equals(r) && SystemClock.uptimeMillis() - pollStartedAt >= 4000) {
                // Sau 4s van khong thay input thi van chay JS.
                r = "ready";
            }
            if (!"ready".equals(r)) {
                // Each retry passes tries - 1 and the original start time, so both limits span the
                // whole chain.
                handler.postDelayed(() -> qaPoll(handler, wv, js, qaFocus, gen, pollStartedAt, tries - 1), 500);
                return;
            }
            // Trang da san sang — cho them 2.5s roi moi chay JS.
            handler.postDelayed(() -> qaRun(handler, wv, js, qaFocus, gen), 2500);
        });
    }

    private void qaRun(final android.os.Handler handler, final android.webkit.WebView wv, final String js, boolean qaFocus, int gen) {
        if (gen != qaGen) return;
        // Danh dau da chay; JS QA boc try de loi cua no khong chan phan focus.
        StringBuilder b = new StringBuilder("window.__orvQaDone=1;");
        // The newline before the closing brace keeps a trailing // comment in the injected script
        // from swallowing the catch; errors are logged with prefix orvqa and do not stop the focus
        // code.
        if (!js.isEmpty()) b.append("try{").append(js).append("\n}catch(e){console.log('orvqa',e)};");
        if (qaFocus) b.append("var i=document.getElementById('ochInput');if(i){i.focus();}");
        // Returns the input's centre in CSS pixels plus devicePixelRatio, defaulting to 1, or null
        // without an input; it reuses the variable i from the focus line, and both depend on the
        // same flag.
        if (qaFocus) b.append("var r=i?i.getBoundingClientRect():null;return r?[r.left+r.width/2,r.top+r.height/2,window.devicePixelRatio||1]:null;");
        wv.evaluateJavascript("(function(){" + b + "})()", focusResult -> {
            if (qaFocus) {
                // Focus webview, log toa do tap cua input tren man hinh,
                // roi mo ban phim.
                wv.requestFocus();
                try {
                    // A null or non-array result throws here and is logged as no input rect; the
                    // keyboard is still requested afterwards.
                    org.json.JSONArray p = new org.json.JSONArray(focusResult);
                    int[] wl = new int[2]; wv.getLocationOnScreen(wl);
                    double dpr = p.getDouble(2);
                    // Screen tap point is the WebView's screen origin plus the CSS centre times
                    // the ratio; e.g. origin (0, 120), centre (180, 600), ratio 3 logs tap 540
                    // 1920.
                    Log.i(QA_TAG, "run=" + qaRunId + " input tap=" + Math.round(wl[0] + p.getDouble(0) * dpr) + " " + Math.round(wl[1] + p.getDouble(1) * dpr));
                } catch (Exception ex) { Log.w(QA_TAG, "no input rect: " + focusResult); }
                // Waits 400 ms after requestFocus before asking the input method to show the
                // keyboard with SHOW_IMPLICIT.
                handler.postDelayed(() -> {
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(wv, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                }, 400);
            }
            // Logged for every run, focus or not, once the script evaluation returns.
            Log.i(QA_TAG, "run=" + qaRunId + " js ran");
        });
    }

    /**
     * Thay PushNotificationsPlugin khi thieu Firebase: register()/unregister()
     * kiem tra FCM truoc va bat moi loi thay vi de app crash.
     */
    @CapacitorPlugin(name = "PushNotifications",
        permissions = { @com.getcapacitor.annotation.Permission(alias = "receive",
            strings = { "android.permission.POST_NOTIFICATIONS" }) })
    public static class OrvSafePushPlugin extends PushNotificationsPlugin {
        @Override @PluginMethod
        public void register(PluginCall call) {
            // Re-probes Firebase at call time; when absent it rejects with code fcm_not_configured
            // without calling the parent, and any Throwable from the parent becomes a
            // register_failed rejection.
            if (!fcmReady(getContext())) {
                Log.w(PUSH_TAG, "register skipped: FCM not configured (google-services.json missing)");
                call.reject("FCM not configured", "fcm_not_configured");
                return;
            }
            try { super.register(call); } catch (Throwable t) {
                Log.w(PUSH_TAG, "register failed: " + t);
                call.reject("register failed", "register_failed");
            }
        }
        @Override @PluginMethod
        public void unregister(PluginCall call) {
            // Resolves in both the not-configured and the failure case, so JS callers never see an
            // unregister error.
            if (!fcmReady(getContext())) { call.resolve(); return; }
            try { super.unregister(call); } catch (Throwable t) {
                Log.w(PUSH_TAG, "unregister failed: " + t);
                call.resolve();
            }
        }
    }

    /** Cho JS hoi FCM da san sang hay chua. */
    @CapacitorPlugin(name = "OrvPush")
    public static class OrvPushPlugin extends Plugin {
        @PluginMethod
        public void fcmReady(PluginCall call) {
            JSObject r = new JSObject();
            // Probes on every call rather than returning fcmOk, so a Firebase app set up after
            // launch is reported; resolves {ok: true} or {ok: false}.
            r.put("ok", MainActivity.fcmReady(getContext()));
            call.resolve(r);
        }
    }

    /**
     * OrvAge — Google Play Age Signals: tra trang thai chia se va nhan
     * khoang tuoi (lower/upper/source), loi thi tra error_code.
     */
    @CapacitorPlugin(name = "OrvAge")
    public static class OrvAgePlugin extends Plugin {
        /**
         * Reported back as sdk in every result built from base().
         */
        static final String SDK = "0.0.6";

        /** Mọi kết quả (thành công/lỗi) đều là object cùng 1 shape. */
        private static JSObject base() {
            // Every path starts from this object and overwrites fields, so JS always gets the same
            // eight keys; defaults are supported true, mandatory false, status not_requested,
            // everything else null.
            JSObject r = new JSObject();
            r.put("supported", true);
            r.put("mandatory", false);
            r.put("status", "not_requested");
            r.put("age_lower", JSObject.NULL);
            r.put("age_upper", JSObject.NULL);
            r.put("source", JSObject.NULL);
            r.put("error_code", JSObject.NULL);
            r.put("sdk", SDK);
            return r;
        }

        /** Ten hang AgeSignalsErrorCode khop ma loi -> error_code (chu thuong);
            khong khop thi "exception_" + ten class. */
        static String errorCode(Throwable t) {
            // Task failures may wrap the real error in RuntimeExecutionException; unwrapping lets
            // an AgeSignalsException inside be recognised.
            if (t instanceof com.google.android.gms.tasks.RuntimeExecutionException && t.getCause() != null) {
                t = t.getCause();
            }
            if (t instanceof com.google.android.play.agesignals.AgeSignalsException) {
                int code = ((com.google.android.play.agesignals.AgeSignalsException) t).getErrorCode();
                // Tim ten hang so bang reflection thay vi hardcode ma so.
                try {
                    // Scans the public int constants of AgeSignalsErrorCode for one equal to the
                    // code and returns its name in lower case; no match, or a reflection error,
                    // falls through to "exception_AgeSignalsException".
                    for (java.lang.reflect.Field f : com.google.android.play.agesignals.model.AgeSignalsErrorCode.class.getFields()) {
                        if (f.getType() == int.class && f.getInt(null) == code) return f.getName().toLowerCase(java.util.Locale.ROOT);
                    }
                } catch (Throwable ignore) {}
            }
            // Any other throwable, e.g. IllegalStateException, yields
            // "exception_IllegalStateException".
            return "exception_" + t.getClass().getSimpleName();
        }

        /** Ma nguon khoang tuoi cua Play -> nhan tier_*. */
        private static String sourceName(Integer src) {
            // Null and any unknown source value map to null, which readSignals stores as JSON
            // null.
            if (src == null) return null;
            switch (src) {
                case AgeRangeSource.TIER_A: return "tier_a";
                case AgeRangeSource.TIER_B: return "tier_b";
                case AgeRangeSource.TIER_C: return "tier_c";
                case AgeRangeSource.TIER_D: return "tier_d";
                default: return null;
            }
        }

        @PluginMethod
        public void check(PluginCall call) {
            // prompt defaults to false; Boolean.TRUE.equals also treats a null value as false.
            boolean prompt = Boolean.TRUE.equals(call.getBoolean("prompt", false));
            JSObject r = base();
            // One flag and one result object are shared by every callback of this call, so the
            // first finish or failure handler resolves and later ones are dropped.
            java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean(false);
            AgeSignalsManager manager;
            try {
                // A failure creating the manager is reported through failUnsupported, with
                // supported false.
                manager = AgeSignalsManagerFactory.create(getContext());
            } catch (Throwable t) {
                failUnsupported(call, r, t, done);
                return;
            }
            try {
                // Step one asks which age features apply; its failure listener and a synchronous
                // throw both go to failUnsupported.
                manager.getApplicableAgeFeatures(ApplicableAgeFeaturesRequest.builder().build())
                    .addOnSuccessListener(result -> {
                        try {
                            java.util.Set<Integer> feats = result == null ? null : result.features();
                            // A null result or null feature set counts as not mandatory.
                            boolean isMandatory = feats != null && feats.contains(ApplicableAgeFeature.MANDATORY_SHARING);
                            r.put("mandatory", isMandatory);
                            // Access is requested only when sharing is mandatory or JS passed
                            // prompt; otherwise the call resolves with status still not_requested.
                            if (isMandatory || prompt) requestAccess(call, manager, r, done);
                            else finish(call, r, done);
                        } catch (Throwable t) { failLocalError(call, r, t, done); }
                    })
                    .addOnFailureListener(t -> failUnsupported(call, r, t, done));
            } catch (Throwable t) { failUnsupported(call, r, t, done); }
        }

        private void requestAccess(PluginCall call, AgeSignalsManager manager, JSObject r, java.util.concurrent.atomic.AtomicBoolean done) {
            AppCompatActivity activity = getActivity();
            // The access request is built with the current activity; without one the call resolves
            // as error no_activity.
            if (activity == null) {
                r.put("status", "error");
                r.put("error_code", "no_activity");
                finish(call, r, done);
                return;
            }
            manager.requestAgeSignalsAccess(AgeSignalsAccessRequest.builder().setActivity(activity).build())
                .addOnSuccessListener(result -> {
                    try {
                        Integer rawStatus = result == null ? null : result.ageSignalsStatus();
                        // A null status is treated as UNSPECIFIED and so reported as error
                        // status_unspecified.
                        int status = rawStatus == null ? AgeSignalsStatus.UNSPECIFIED : rawStatus;
                        if (status == AgeSignalsStatus.SHARED) {
                            r.put("status", "shared");
                            // Only a shared status goes on to read the age range; status is
                            // already "shared" in r, so a failed read overwrites it with error.
                            readSignals(call, manager, r, done);
                        } else if (status == AgeSignalsStatus.NOT_SHARED) {
                            r.put("status", "not_shared");
                            finish(call, r, done);
                        } else if (status == AgeSignalsStatus.VERIFICATION_REQUIRED) {
                            r.put("status", "verification_required");
                            finish(call, r, done);
                        } else {
                            r.put("status", "error");
                            r.put("error_code", "status_unspecified");
                            finish(call, r, done);
                        }
                    } catch (Throwable t) { failLocalError(call, r, t, done); }
                })
                .addOnFailureListener(t -> failFlowError(call, r, t, done));
        }

        private void readSignals(PluginCall call, AgeSignalsManager manager, JSObject r, java.util.concurrent.atomic.AtomicBoolean done) {
            // Null bounds or source become JSON null; e.g. lower 13 with no upper gives age_lower
            // 13 and age_upper null.
            manager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(result -> {
                    try {
                        Integer lower = result == null ? null : result.ageLower();
                        Integer upper = result == null ? null : result.ageUpper();
                        String source = sourceName(result == null ? null : result.ageRangeSource());
                        r.put("age_lower", lower == null ? JSONObject.NULL : lower);
                        r.put("age_upper", upper == null ? JSONObject.NULL : upper);
                        r.put("source", source == null ? JSONObject.NULL : source);
                        finish(call, r, done);
                    } catch (Throwable t) { failLocalError(call, r, t, done); }
                })
                .addOnFailureListener(t -> failFlowError(call, r, t, done));
        }

        /** Loi khi tao manager/hoi tinh nang: coi nhu thiet bi khong ho tro. */
        private static void failUnsupported(PluginCall call, JSObject r, Throwable t, java.util.concurrent.atomic.AtomicBoolean done) {
            String code;
            // errorCode failing is caught too, so a code is always produced, "exception_Unknown"
            // for a null throwable.
            try { code = errorCode(t); } catch (Throwable ignore) { code = "exception_" + (t == null ? "Unknown" : t.getClass().getSimpleName()); }
            // Unlike failFlowError, this marks the device unsupported and resets mandatory.
            r.put("supported", false);
            r.put("mandatory", false);
            r.put("status", "error");
            r.put("age_lower", JSONObject.NULL);
            r.put("age_upper", JSONObject.NULL);
            r.put("source", JSONObject.NULL);
            r.put("error_code", code);
            finish(call, r, done);
        }

        private static void failFlowError(PluginCall call, JSObject r, Throwable t, java.util.concurrent.atomic.AtomicBoolean done) {
            String code;
            try { code = errorCode(t); } catch (Throwable ignore) { code = "exception_" + (t == null ? "Unknown" : t.getClass().getSimpleName()); }
            // Clears any age data stored earlier while leaving supported and mandatory as they
            // were.
            r.put("status", "error");
            r.put("age_lower", JSONObject.NULL);
            r.put("age_upper", JSONObject.NULL);
            r.put("source", JSONObject.NULL);
            r.put("error_code", code);
            finish(call, r, done);
        }

        private static void failLocalError(PluginCall call, JSObject r, Throwable t, java.util.concurrent.atomic.AtomicBoolean done) {
            // Errors thrown inside success listeners are reported exactly like task failures.
            failFlowError(call, r, t, done);
        }

        /** Chi resolve call dung 1 lan. */
        private static void finish(PluginCall call, JSObject r, java.util.concurrent.atomic.AtomicBoolean done) {
            // compareAndSet lets only the first caller resolve; a second finish, e.g. a failure
            // after success, does nothing.
            if (done.compareAndSet(false, true)) call.resolve(r);
        }
    }
}
