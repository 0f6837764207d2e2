/*
 * Swaps in ErrorFilteringWebViewClient after super.onCreate has built the bridge, so web view load
 * errors go through it.
 */
package ai.minotia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new ErrorFilteringWebViewClient(bridge));
    }
}
