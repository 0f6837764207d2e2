// Stand-in for Capacitor's Android runtime class BridgeActivity, with only the members this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Unlike Capacitor, no layout wraps the web view here.
        setContentView(webView);
        bridge = new Bridge(webView);
    }
}
