package vn.renravo.chat;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** A plugin call made as the page makes it, and what comes back to the page for it. */
final class PageCall {
    private static int next;

    private PageCall() {}

    /** Every window.Capacitor.fromNative(...) answer to the call, once the first has come. */
    static List<JSONObject> call(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = "cb" + ++next;
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        page.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", new JSONObject(options)).toString());
        List<JSONObject> answers = new ArrayList<>();
        // Wait for the first answer, then a little longer for any second one.
        for (int i = 0, settle = 5; i < 500 && settle > 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            answers.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebView")) {
                String prefix = "evaluate window.Capacitor.fromNative(";
                if (!item.msg.startsWith(prefix)) continue;
                JSONObject answer = new JSONObject(item.msg.substring(prefix.length(), item.msg.length() - 1));
                if (answer.getString("callbackId").equals(id)) answers.add(answer);
            }
            if (!answers.isEmpty()) settle--;
        }
        return answers;
    }

    /** The only answer to the call. */
    static JSONObject answer(MainActivity activity, String plugin, String method, String options) throws Exception {
        List<JSONObject> answers = call(activity, plugin, method, options);
        if (answers.size() != 1) throw new AssertionError("answers: " + answers);
        return answers.get(0);
    }
}
