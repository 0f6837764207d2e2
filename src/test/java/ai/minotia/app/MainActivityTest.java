/*
 * Boots MainActivity under Robolectric on the stub Capacitor bridge and checks how
 * ErrorFilteringWebViewClient reacts to load failures. Each test starts from launch, which takes
 * the web view and the client MainActivity installed. It then either feeds that client fake
 * requests and errors or calls its static helpers directly. Results are read from the last URL the
 * shadow web view was asked to load, so a test that expects nothing to happen compares it with the
 * start URL.
 */
package ai.minotia.app;

import static android.webkit.WebViewClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ERROR_URL = "https://localhost/error.html";

    private Activity activity;
    private WebView webView;
    private ErrorFilteringWebViewClient client;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // BridgeActivity makes the web view the content view itself, so it is the content frame's
        // only child.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The cast fails if MainActivity did not replace the bridge's own client.
        client = (ErrorFilteringWebViewClient) shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsServerUrlWithErrorFilteringClient() {
        // The start URL is the server url from capacitor.config.json, which Bridge loads when it
        // is constructed.
        assertEquals("https://app.example/", lastLoadedUrl());
    }

    @Test
    public void mainFrameNetworkErrorOnAllowedHostOpensErrorPage() {
        client.onReceivedError(webView, request("https://app.example/a?b=1", true),
            error(ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(ERROR_URL + "?from=https%3A%2F%2Fapp.example%2Fa%3Fb%3D1", lastLoadedUrl());
    }

    @Test
    public void errorPageIsServedWithQueryString() throws Exception {
        // The query string makes this URL differ from the bare error URL, which the base stub
        // matches exactly, so the client must match on the path alone.
        WebResourceResponse response = client.shouldInterceptRequest(webView,
            request(ERROR_URL + "?from=https%3A%2F%2Fapp.example%2F", true));
        assertEquals("text/html", response.getMimeType());
        byte[] page = activity.getAssets().open("public/error.html").readAllBytes();
        assertArrayEquals(page, response.getData().readAllBytes());
        // Another path on the same local host must get no response and be left to the network.
        assertNull(client.shouldInterceptRequest(webView, request("https://localhost/other.html?x=1", true)));
    }

    @Test
    public void mainFrameHttpErrorLoadsNothing() {
        client.onReceivedHttpError(webView, request("https://app.example/", true),
            new WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null));
        // An unchanged last URL means no error page was loaded for the HTTP 500.
        assertEquals("https://app.example/", lastLoadedUrl());
    }

    @Test
    public void subFrameAndNonNetworkErrorsLoadNothing() {
        client.onReceivedError(webView, request("https://app.example/frame", false),
            error(ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        client.onReceivedError(webView, request("https://app.example/", true),
            error(ERROR_BAD_URL, "net::ERR_INVALID_URL"));
        assertEquals("https://app.example/", lastLoadedUrl());
    }

    @Test
    public void networkErrorCodes() {
        for (int code : new int[] {ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT,
                ERROR_FAILED_SSL_HANDSHAKE, ERROR_PROXY_AUTHENTICATION, ERROR_IO}) {
            assertTrue(ErrorFilteringWebViewClient.isNetworkError(code, null));
        }
        // A net::ERR_ABORTED description cancels an error code that would otherwise count as a
        // network error.
        assertFalse(ErrorFilteringWebViewClient.isNetworkError(ERROR_CONNECT, "net::ERR_ABORTED"));
        // With ERROR_UNKNOWN, only the description decides the result, but ERROR_BAD_URL is not
        // rescued by a network-error description.
        assertTrue(ErrorFilteringWebViewClient.isNetworkError(ERROR_UNKNOWN, "net::ERR_CONNECTION_RESET"));
        assertFalse(ErrorFilteringWebViewClient.isNetworkError(ERROR_UNKNOWN, "net::ERR_FAILED"));
        assertFalse(ErrorFilteringWebViewClient.isNetworkError(ERROR_UNKNOWN, null));
        assertFalse(ErrorFilteringWebViewClient.isNetworkError(ERROR_BAD_URL, "net::ERR_CONNECTION_RESET"));
    }

    @Test
    public void errorPageUrlKeepsOnlyAllowedReturnUrls() {
        assertEquals(ERROR_URL + "?from=https%3A%2F%2Fsite.example%2Fx",
            ErrorFilteringWebViewClient.errorPageUrl(ERROR_URL, Uri.parse("https://site.example/x")));
        // A host that only begins with app.example is not allowed, so the from parameter is
        // dropped entirely.
        assertEquals(ERROR_URL,
            ErrorFilteringWebViewClient.errorPageUrl(ERROR_URL, Uri.parse("https://app.example.evil/")));
    }

    private String lastLoadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a non-redirect GET with no
     * gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }
}
