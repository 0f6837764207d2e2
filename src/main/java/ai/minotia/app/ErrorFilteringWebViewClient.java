/*
 * Replaces Capacitor's web view client so that network failures of the main frame navigate to the
 * bridge's error page. When the failed page lies under an allowed prefix, its address is passed
 * along as a return value. onReceivedError classifies each main-frame failure with isNetworkError
 * and builds the target with errorPageUrl. shouldInterceptRequest then lets that error page load
 * even with its appended query. RequestOverride wraps requests so the base class sees a changed
 * URL or main-frame flag, while every other detail comes from the original request.
 */
package ai.minotia.app;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;

import java.util.Map;

public class ErrorFilteringWebViewClient extends BridgeWebViewClient {
    /**
     * A failed URL is passed back to the error page only when it begins with one of these
     * prefixes; any other URL yields the bare error URL.
     */
    private static final String[] ALLOWED_RETURN_PREFIXES = {
        "https://app.example/",
        "https://mirror.example/",
        "https://site.example/"
    };

    /**
     * Matched as substrings of the error description, so entries ending in an underscore cover a
     * whole family, e.g. "ERR_SSL_" also matches ERR_SSL_PROTOCOL_ERROR.
     */
    private static final String[] NETWORK_ERROR_MARKERS = {
        "ERR_INTERNET_DISCONNECTED",
        "ERR_NETWORK_CHANGED",
        "ERR_NETWORK_IO_SUSPENDED",
        "ERR_ADDRESS_UNREACHABLE",
        "ERR_NAME_NOT_RESOLVED",
        "ERR_NAME_RESOLUTION_FAILED",
        "ERR_CONNECTION_",
        "ERR_TIMED_OUT",
        "ERR_EMPTY_RESPONSE",
        "ERR_SSL_",
        "ERR_CERT_",
        "ERR_PROXY_",
        "ERR_TUNNEL_CONNECTION_FAILED",
        "ERR_QUIC_PROTOCOL_ERROR",
        "ERR_HTTP2_PROTOCOL_ERROR",
        "ERR_CACHE_MISS",
        "ERR_NETWORK_ACCESS_DENIED"
    };

    private final Bridge bridge;

    public ErrorFilteringWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String errorUrl = bridge.getErrorUrl();
        Uri requestUrl = request.getUrl();
        // Example: a request for errorUrl + "?from=x" is stripped to errorUrl and handed on as
        // that bare URL, keeping its main-frame flag; requests without a query skip this step
        // entirely.
        if (errorUrl != null && requestUrl.getQuery() != null) {
            // Serve the error page even when it is requested with a query string
            Uri strippedUrl = requestUrl.buildUpon().clearQuery().fragment(null).build();
            if (errorUrl.equals(strippedUrl.toString())) {
                return super.shouldInterceptRequest(
                    view,
                    new RequestOverride(request, strippedUrl, request.isForMainFrame())
                );
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The base class always receives the event with the main-frame flag cleared. The decision
        // to show the error page is made below, and only for main-frame requests.
        super.onReceivedError(view, new RequestOverride(request, request.getUrl(), false), error);
        if (!request.isForMainFrame()) {
            return;
        }

        int errorCode = error.getErrorCode();
        CharSequence description = error.getDescription();
        Logger.debug("WebView main-frame error " + errorCode + " " + description + " " + request.getUrl());
        // Failures that are not network errors are logged but leave the current page as it is.
        if (!isNetworkError(errorCode, description)) {
            return;
        }

        String errorUrl = bridge.getErrorUrl();
        if (errorUrl != null) {
            view.loadUrl(errorPageUrl(errorUrl, request.getUrl()));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, new RequestOverride(request, request.getUrl(), false), response);
    }

    static boolean isNetworkError(int errorCode, CharSequence description) {
        String message = description == null ? "" : description.toString();
        // Checked before the error code so that an aborted load is never treated as a network
        // failure, whatever code it carries.
        if (message.contains("ERR_ABORTED")) {
            return false;
        }

        switch (errorCode) {
            case ERROR_HOST_LOOKUP:
            case ERROR_CONNECT:
            case ERROR_TIMEOUT:
            case ERROR_FAILED_SSL_HANDSHAKE:
            case ERROR_PROXY_AUTHENTICATION:
            case ERROR_IO:
                return true;
            // An unknown code counts only when the description names a listed network error; a
            // null description becomes empty and so matches nothing.
            case ERROR_UNKNOWN:
                for (String marker : NETWORK_ERROR_MARKERS) {
                    if (message.contains(marker)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    static String errorPageUrl(String errorUrl, Uri requestUri) {
        String currentUrl = requestUri == null ? null : requestUri.toString();
        if (currentUrl == null) {
            return errorUrl;
        }
        for (String prefix : ALLOWED_RETURN_PREFIXES) {
            if (currentUrl.startsWith(prefix)) {
                return errorUrl + "?from=" + Uri.encode(currentUrl);
            }
        }
        return errorUrl;
    }

    // Wraps a request to report a different URL and main-frame flag
    private static final class RequestOverride implements WebResourceRequest {
        /**
         * The original request, which still supplies the method, headers, redirect and gesture
         * state unchanged.
         */
        private final WebResourceRequest delegate;
        private final Uri url;
        private final boolean forMainFrame;

        RequestOverride(WebResourceRequest delegate, Uri url, boolean forMainFrame) {
            this.delegate = delegate;
            this.url = url;
            this.forMainFrame = forMainFrame;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return forMainFrame;
        }

        @Override
        public boolean isRedirect() {
            return delegate.isRedirect();
        }

        @Override
        public boolean hasGesture() {
            return delegate.hasGesture();
        }

        @Override
        public String getMethod() {
            return delegate.getMethod();
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return delegate.getRequestHeaders();
        }
    }
}
