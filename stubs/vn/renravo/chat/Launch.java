package vn.renravo.chat;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, standing in for the device: runs MainActivity under Robolectric, the app's host here.
 * It is no test, and `mvn test` does not run it. Arguments: [--debuggable] [--seconds N]
 * [extra=value ...] ("true" and "false" give boolean extras). It launches MainActivity as the
 * launcher does, advances the main looper N seconds (40 unless given) and prints the app's log and
 * what the web view was asked to load and evaluate.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("launch.args", String.join("\n", args));
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches MainActivity as the launcher does, with a WebView package as every device has. */
    public static ActivityController<MainActivity> launch(Intent extras, boolean debuggable) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void run() {
        Intent extras = new Intent();
        boolean debuggable = false;
        long seconds = 40;
        String[] args = System.getProperty("launch.args", "").split("\n");
        for (int i = 0; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (args[i].equals("--debuggable")) debuggable = true;
            else if (args[i].equals("--seconds")) seconds = Long.parseLong(args[++i]);
            else if (kv.length < 2) continue;
            else if (kv[1].equals("true") || kv[1].equals("false")) extras.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else extras.putExtra(kv[0], kv[1]);
        }
        // No chat page is here: the page that loads is blank and answers every script with null.
        StandInWebView.page = script -> "null";
        launch(extras, debuggable);
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Renravo") || item.tag.startsWith("Capacitor") || item.tag.equals("WebView")) {
                System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
    }
}
