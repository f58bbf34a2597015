/*
 * Lets tests act as the page. demarrer builds a set-up MainActivity before every test, poster
 * sends a JSON message through the bridge's androidBridge interface, and attendre pumps the
 * loopers. reponses pulls the answers out of every script the bridge evaluated, as kept by the
 * WebViewQuiGarde shadow. appeler chains poster and reponses and insists on exactly one answer;
 * tests that expect late or repeated answers call poster and reponses themselves.
 */
package app.think.assistant;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part: starts MainActivity as Android does, posts calls to the plugin "Think"
 * as Capacitor's native-bridge.js does, and reads back what the bridge sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.WebViewQuiGarde.class)
public abstract class Page {

    /** ShadowWebView keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class WebViewQuiGarde extends ShadowWebView {
        /**
         * Every script, in evaluation order, which reponses later filters; the list lives as long
         * as the shadowed WebView.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still calls the base shadow, so its own record of the last script and its callback
            // handling keep working.
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> appli;
    protected Bridge bridge;
    /**
     * Numbers callbackIds 1, 2, 3 within one test; JUnit makes a new instance for each test, so
     * the numbering restarts each time.
     */
    private int numero = 0;

    @Before
    public void demarrer() {
        appli = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = appli.get().getBridge();
    }

    /** Posts a call as the page does, lets the threads run, and returns its callbackId. */
    protected String poster(String methode, String options) {
        String id = String.valueOf(++numero);
        MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // options is spliced in as raw JSON text, so it must be a valid object literal such as {}.
        page.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Think\",\"methodName\":\""
                + methode + "\",\"options\":" + options + "}");
        attendre();
        return id;
    }

    /** Idles the plugin thread, then the main thread, a few rounds, so answers posted back and forth arrive. */
    protected void attendre() {
        // Five rounds let a reply that bounces between other threads and the main thread several
        // times still arrive; a longer chain would need more rounds.
        for (int tour = 0; tour < 5; tour++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) shadowOf(l).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the bridge sent back on that callbackId, oldest first. */
    protected List<JSONObject> reponses(String id) throws Exception {
        List<JSONObject> liste = new ArrayList<>();
        WebViewQuiGarde webView = Shadow.extract(bridge.getWebView());
        for (String s : webView.scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            // Cuts off the fromNative( prefix and the final closing parenthesis, leaving the JSON
            // object.
            JSONObject o = new JSONObject(s.substring("window.Capacitor.fromNative(".length(), s.length() - 1));
            if (id.equals(o.optString("callbackId"))) liste.add(o);
        }
        return liste;
    }

    /** The message of a rejected call. */
    protected static String erreur(JSONObject reponse) throws Exception {
        assertFalse(reponse.getBoolean("success"));
        return reponse.getJSONObject("error").getString("message");
    }

    /** Calls a method and returns its one answer. */
    protected JSONObject appeler(String methode, String options) throws Exception {
        List<JSONObject> r = reponses(poster(methode, options));
        // Zero or several answers fail the test, naming the method and the count.
        if (r.size() != 1) throw new AssertionError(methode + " : " + r.size() + " réponses");
        return r.get(0);
    }
}
