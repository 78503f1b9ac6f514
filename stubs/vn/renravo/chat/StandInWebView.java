package vn.renravo.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView provider (Robolectric has no browser engine). It logs what the web view
 * is asked to load and evaluate (tag WebView), plays a page load's callbacks (started, visible,
 * finished at progress 100) for each URL loaded, and, when a page is set, hands each script's
 * result from that page to the script's callback. The chat web page itself is not here.
 */
@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    /** What the loaded page answers to a script (JSON-encoded); null: nothing answers. */
    public static Function<String, String> page;

    @RealObject private WebView real;
    private int progress;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Log.i("WebView", "load " + url);
        progress = 0;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            client.onPageStarted(real, url, null);
            client.onPageCommitVisible(real, url);
            progress = 100;
            client.onPageFinished(real, url);
        });
    }

    @Implementation
    protected int getProgress() { return progress; }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Log.i("WebView", "evaluate " + script);
        Function<String, String> answer = page;
        if (answer != null && callback != null) {
            String result = answer.apply(script);
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        page = null;
    }
}
