/*
 * Subclasses must call start before anything else, because every other helper goes through
 * activity. exec is post followed by reply. Tests that must answer a dialog or a picker first use
 * post, then settle, then answer, and only then reply.
 */
package net.prisara.lannevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and reaches the plugins as the web app does: a cordova
 * message posted to the bridge's androidBridge interface, the reply read from the JavaScript that
 * the bridge evaluates.
 */
public abstract class BridgeTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Counts messages for each test instance, so callback ids are unique: FileHandler1,
     * FileHandler2 and so on.
     */
    private int callbacks;

    protected void start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts the message of cordova.exec(service, action, args) and answers its callback id. */
    protected String post(String service, String action, Object... args) throws Exception {
        String callbackId = service + ++callbacks;
        // actionArgs holds the arguments' JSON text, not a nested array.
        JSONObject message = new JSONObject()
            .put("type", "cordova")
            .put("callbackId", callbackId)
            .put("service", service)
            .put("action", action)
            .put("actionArgs", new JSONArray(args).toString());
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The JavaScript that delivers the reply to callbackId, once the main looper has run it. */
    protected String reply(String callbackId) throws Exception {
        // Polls up to 1000 times at 10 ms each, about ten seconds, because a reply may come from
        // another thread. Idling the main looper runs the evaluations posted to it.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            // Only the most recently evaluated script is checked. The quotes stop 'FileHandler1'
            // from matching 'FileHandler10'.
            if (js != null && js.contains("'" + callbackId + "'")) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No reply to " + callbackId);
    }

    /** Waits until the bridge has run every message posted so far. */
    protected void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The runnable is queued behind the messages already posted, so its count-down means they
        // have run. After 10 s the wait ends without an error.
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    protected String exec(String service, String action, Object... args) throws Exception {
        return reply(post(service, action, args));
    }
}
