/*
 * Starts MainActivity through Page and checks that Capacitor's bridge is up with the plugin Think
 * registered. It then asks the bridge's local server for the start page, as the WebView would, and
 * reads the HTML served.
 */
package app.think.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class MainActivityTest extends Page {

    @Test
    public void demarreAvecLePluginEtLaPage() throws Exception {
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("Think"));
        Uri depart = Uri.parse(bridge.getLocalUrl() + "/");
        // The request is built by hand and answers only what the local server may ask of it: a
        // main-frame GET with no headers.
        WebResourceResponse reponse = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return depart; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        assertEquals(200, reponse.getStatusCode());
        ByteArrayOutputStream lu = new ByteArrayOutputStream();
        try (InputStream in = reponse.getData()) {
            byte[] tampon = new byte[8192];
            // Copies the stream in 8 KB reads until read returns -1 at its end; a read of 0 would
            // also stop the loop.
            for (int n; (n = in.read(tampon)) > 0; ) lu.write(tampon, 0, n);
        }
        String page = lu.toString("UTF-8");
        assertTrue(page.contains("<title>Think</title>"));
        assertTrue(page.contains("nativeBridge"));   // Capacitor's bridge script, injected
    }
}
