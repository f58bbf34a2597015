package app.think.assistant;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Écran principal : une WebView Capacitor,
 * avec le plugin « Think » (voix + lecture vocale + actions du téléphone).
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is built inside super.onCreate, so plugins must be registered before it runs.
        registerPlugin(ThinkPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
