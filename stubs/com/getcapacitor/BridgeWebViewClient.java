// Stand-in for Capacitor's Android runtime class BridgeWebViewClient, with only the members this app calls.
package com.getcapacitor;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    // Serves the error page from assets/public; every other request is left to the network.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Capacitor's class hands every request to its local server, which serves the app's
        // bundled files, but this stub serves only the exact error URL.
        if (!request.getUrl().toString().equals(bridge.getErrorUrl())) {
            return null;
        }
        try {
            return new WebResourceResponse("text/html", "UTF-8",
                view.getContext().getAssets().open("public" + request.getUrl().getPath()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        showErrorPage(view, request);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        showErrorPage(view, request);
    }

    private void showErrorPage(WebView view, WebResourceRequest request) {
        String errorUrl = bridge.getErrorUrl();
        if (request.isForMainFrame() && errorUrl != null) {
            view.loadUrl(errorUrl);
        }
    }
}
