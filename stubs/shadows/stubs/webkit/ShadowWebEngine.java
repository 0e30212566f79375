package stubs.webkit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web engine behind android.webkit.WebView under Robolectric, whose WebView loads nothing.
 * Keeps everything ShadowWebView does and adds page loads: an http(s) page is fetched over HttpURLConnection
 * with the android.webkit.CookieManager cookies of its URL (Set-Cookie goes back there), redirects are followed
 * one hop at a time through the WebViewClient (shouldOverrideUrlLoading, then onPageStarted for the new URL),
 * and the WebViewClient hears onPageStarted, onReceivedError / onReceivedHttpError, doUpdateVisitedHistory and
 * onPageFinished as from the real engine. As there, shouldOverrideUrlLoading is not asked for the app's own
 * loadUrl, only for the redirects it meets. Local pages (file:, about:, loadData*) only get those callbacks;
 * a javascript: URL is recorded as a script (getLastEvaluatedJavascript) and navigates nowhere.
 * Every step runs on the main looper, so the test's looper drives the loads. No script runs: evaluateJavascript
 * answers "null", and tests call the app's JavaScript interface as the page would. The last page's body is kept
 * for tests (getLastBody).
 */
@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {
    private static final int MAX_REDIRECTS = 20;

    private final Handler main = new Handler(Looper.getMainLooper());
    private int loadId;
    private String lastBody;
    private final List<String> scripts = new java.util.ArrayList<>();

    /** Body of the last page loaded over http(s) (error pages too), or null after a failed or local load. */
    public String getLastBody() {
        return lastBody;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            // Runs script in the current page, as the engine does: no navigation.
            super.evaluateJavascript(url.substring("javascript:".length()), null);
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        navigate(url, additionalHttpHeaders, true, false);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        navigate(baseUrl != null ? baseUrl : "about:blank", null, false, false);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        navigate("data:" + mimeType + ("base64".equals(encoding) ? ";base64," : ",") + data, null, false, false);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (getUrl() != null) {
            navigate(getUrl(), null, false, true);
        }
    }

    @Implementation
    @Override
    protected void goBack() {
        boolean moves = canGoBack();
        super.goBack();
        if (moves) {
            navigate(getUrl(), null, false, false);
        }
    }

    @Implementation
    @Override
    protected void goForward() {
        boolean moves = canGoForward();
        super.goForward();
        if (moves) {
            navigate(getUrl(), null, false, false);
        }
    }

    @Implementation
    protected void stopLoading() {
        loadId++;
    }

    /** Every script the app evaluated in this view, oldest first. */
    public List<String> getEvaluatedScripts() {
        return scripts;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            main.post(() -> callback.onReceiveValue("null"));
        }
    }

    /** Starts a load; a newer load or stopLoading drops the steps still queued for this one. */
    private void navigate(String url, Map<String, String> headers, boolean addToHistory, boolean isReload) {
        int id = ++loadId;
        main.post(() -> step(id, url, headers, addToHistory, isReload, 0));
    }

    private void step(int id, String url, Map<String, String> headers, boolean addToHistory, boolean isReload,
            int redirects) {
        if (id != loadId) {
            return;
        }
        WebView view = (WebView) realView;
        WebViewClient client = client();
        client.onPageStarted(view, url, null);
        String scheme = Uri.parse(url).getScheme();
        if (id != loadId || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            finish(id, url, null, addToHistory, isReload);
            return;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            String userAgent = getSettings().getUserAgentString();
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !handlerSends(url, cookie)) {
                c.setRequestProperty("Cookie", cookie);
            }
            int status = c.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> field : c.getHeaderFields().entrySet()) {
                if (field.getKey() == null) {
                    continue;
                }
                responseHeaders.put(field.getKey(), String.join(", ", field.getValue()));
                if (field.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : field.getValue()) {
                        CookieManager.getInstance().setCookie(url, value);
                    }
                }
            }
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                if (redirects == MAX_REDIRECTS) {
                    client.onReceivedError(view, new Request(url, true),
                            new EngineError(WebViewClient.ERROR_REDIRECT_LOOP, "net::ERR_TOO_MANY_REDIRECTS"));
                    finish(id, url, null, addToHistory, isReload);
                    return;
                }
                String next = new URL(new URL(url), location).toString();
                if (!client.shouldOverrideUrlLoading(view, new Request(next, true))) {
                    main.post(() -> step(id, next, null, addToHistory, isReload, redirects + 1));
                }
                return;
            }
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            String contentType = c.getContentType() != null ? c.getContentType() : "text/html";
            Charset charset = charset(contentType);
            if (status >= 400) {
                String reason = c.getResponseMessage();
                client.onReceivedHttpError(view, new Request(url, redirects > 0), new WebResourceResponse(
                        contentType.split(";")[0].trim(), charset.name(), status,
                        reason == null || reason.isEmpty() ? String.valueOf(status) : reason, responseHeaders,
                        new ByteArrayInputStream(body)));
            }
            finish(id, url, new String(body, charset), addToHistory, isReload);
        } catch (IOException e) {
            client.onReceivedError(view, new Request(url, redirects > 0), error(e));
            finish(id, url, null, addToHistory, isReload);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** The page is committed: history, then onPageFinished. */
    private void finish(int id, String url, String body, boolean addToHistory, boolean isReload) {
        if (id != loadId) {
            return;
        }
        lastBody = body;
        if (addToHistory) {
            pushEntryToHistory(url);
        }
        WebView view = (WebView) realView;
        client().doUpdateVisitedHistory(view, url, isReload);
        client().onPageFinished(view, url);
    }

    private WebViewClient client() {
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    /**
     * Whether a JVM-wide CookieHandler already gives HttpURLConnection these cookies (the app installs one over
     * this same CookieManager), so that they are not sent twice.
     */
    private static boolean handlerSends(String url, String cookie) {
        CookieHandler handler = CookieHandler.getDefault();
        try {
            return handler != null && handler.get(new URL(url).toURI(), new HashMap<>())
                    .getOrDefault("Cookie", Collections.emptyList()).contains(cookie);
        } catch (IOException | URISyntaxException e) {
            return false;
        }
    }

    private static Charset charset(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("charset=")) {
                try {
                    return Charset.forName(p.substring(8).replace("\"", ""));
                } catch (RuntimeException unknown) {
                    break;
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** The engine's error for a failed fetch, with Chromium's error names. */
    private static EngineError error(IOException e) {
        if (e instanceof UnknownHostException) {
            return new EngineError(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
        } else if (e instanceof ConnectException) {
            return new EngineError(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED");
        } else if (e instanceof SocketTimeoutException) {
            return new EngineError(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT");
        } else if (e instanceof SSLException) {
            return new EngineError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "net::ERR_SSL_PROTOCOL_ERROR");
        }
        return new EngineError(WebViewClient.ERROR_UNKNOWN, "net::ERR_FAILED");
    }

    private static final class EngineError extends WebResourceError {
        private final int code;
        private final String description;

        EngineError(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public CharSequence getDescription() {
            return description;
        }
    }

    /** A main-frame GET, as the engine hands it to the WebViewClient. */
    private static final class Request implements WebResourceRequest {
        private final String url;
        private final boolean redirect;

        Request(String url, boolean redirect) {
            this.url = url;
            this.redirect = redirect;
        }

        @Override
        public Uri getUrl() {
            return Uri.parse(url);
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return redirect;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
