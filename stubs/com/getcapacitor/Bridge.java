// Stand-in for Capacitor's Android runtime class Bridge, with only the members this app calls.
package com.getcapacitor;

import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {
    private final WebView webView;
    private final JSONObject server;

    public Bridge(WebView webView) {
        this.webView = webView;
        try (InputStream config = webView.getContext().getAssets().open("capacitor.config.json")) {
            server = new JSONObject(new String(config.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("server");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read capacitor.config.json", e);
        }
        setWebViewClient(new BridgeWebViewClient(this));
        webView.loadUrl(server.optString("url"));
    }

    public String getErrorUrl() {
        String errorPath = server.optString("errorPath", null);
        // The host is fixed here, whereas Capacitor builds the error URL from its configured
        // scheme and hostname.
        return errorPath == null ? null : "https://localhost/" + errorPath;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }
}
