/*
 * Runs HTTP requests with jsoup on a shared pool of three worker threads and hands each outcome
 * back on the Android main thread. Each public request method reads the user agent on the calling
 * thread, then submits a task that builds a connection with a 32-second timeout, executes it, logs
 * the exchange and passes the result to a new Delivery handler. The CPS path turns the XML reply
 * into a typed CpsResponse chosen by the request object. The other paths return the parsed
 * Document, the final URL and the server Date header formatted by DateUtil. Failures reach
 * listeners as null results or failure callbacks, never as thrown exceptions on the caller's
 * thread.
 */
package com.lanretix.dezilla.http.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.DateUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.http.cps.CpsErrorResponse;
import com.lanretix.dezilla.http.cps.CpsRequest;
import com.lanretix.dezilla.http.cps.CpsResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class JsoupHelper {
    /**
     * Created lazily by getInstance; every caller shares this one object and so this one executor.
     */
    private static JsoupHelper instance;

    /**
     * At most three requests run at once; later submissions wait in the pool's queue in the order
     * they were submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    private JsoupHelper() {}

    /**
     * synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized JsoupHelper getInstance() {
        if (instance == null) {
            instance = new JsoupHelper();
        }
        return instance;
    }

    /**
     * Called on the main thread; the response is null when the request failed with anything other
     * than an HTTP status error.
     */
    public interface CpsListener {
        void onResponse(CpsResponse response);
    }

    /**
     * The URL, method, parameters, redirect handling, response type and delivery delay all come
     * from the request object, and a non-null listener gets the result request.getDelay()
     * milliseconds after the task finishes.
     */
    public void sendCpsRequest(Context context, final CpsRequest request, final CpsListener listener) {
        // Read before submitting, so the worker task uses only this string and never the Context.
        final String userAgent = DezillaApplication.getUserAgent(context, null);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                CpsResponse response = null;

                try {
                    // The reply is parsed as XML, not HTML; with redirects turned off, res.url()
                    // stays the requested URL.
                    Connection con = Jsoup.connect(request.getUrl())
                            .parser(Parser.xmlParser())
                            .userAgent(userAgent)
                            .timeout(32000)
                            .followRedirects(request.followsRedirects())
                            .method(request.getMethod())
                            .data(request.getParams());
                    // For GET, jsoup appends the data to the query string; for POST it becomes a
                    // form body matching this header.
                    con.header("Content-Type", "application/x-www-form-urlencoded");
                    applyConnectionOptions(con);

                    Connection.Response res = con.execute();

                    LogUtil.logInfo("JsoupHelper", "********** [ResponseData] **********");
                    LogUtil.logInfo("JsoupHelper", "[url] " + request.getUrl());
                    LogUtil.logInfo("JsoupHelper", "[statusCode] " + res.statusCode());
                    LogUtil.logInfo("JsoupHelper", "[headers] " + con.request().data());
                    LogUtil.logInfo("JsoupHelper", "[Requestbody] " + request.getParams());
                    LogUtil.logInfo("JsoupHelper", "[Responsebody] " + res.body());

                    // The request object picks the concrete response type, and a subclass's parse
                    // may return a different object, such as a CpsErrorResponse.
                    Document doc = res.parse();
                    response = request.createResponse(doc);
                    // system holds the final URL after any redirects, code the HTTP status, and
                    // detail the Date header converted by DateUtil.
                    response.setSystem(res.url().toString());
                    response.setCode(res.statusCode());
                    response.setDetail(DateUtil.formatRfcDateToTokyo(res.header("Date")));

                    // When redirects are not followed, the returned 3xx response carries the
                    // target in Location, and that target is passed on as the message.
                    if (!request.followsRedirects()) {
                        response.setMessage(res.header("Location"));
                    }
                } catch (Exception e) {
                    LogUtil.logWarnWithError("JsoupHelper", "url=" + request.getUrl(), e);
                    // jsoup throws HttpStatusException for error statuses, so those become a
                    // CpsErrorResponse carrying the status. Any other failure leaves response as
                    // it was when the exception was thrown, which is null if the exception came
                    // before createResponse.
                    if (e instanceof HttpStatusException) {
                        response = new CpsErrorResponse();
                        response.setCode(((HttpStatusException)e).getStatusCode());
                    }
                }

                // Delivery happens on failure too, so the listener must handle a null response.
                if (listener != null) {
                    new Delivery().deliverDelayed(response, listener, request.getDelay());
                }
            }
        });
    }

    /**
     * Receives the raw jsoup response on the main thread.
     */
    public interface ResponseListener {
        void onSuccess(Connection.Response response);

        void onFailure();
    }

    // JSoupでのhttpリクエスト用
    public void sendRequest(Context context, final String url, final boolean isPost, final Map map,
                            final ResponseListener listener) {
        // Unlike the other methods, this one sets the HTML parser and skips
        // applyConnectionOptions; the request is a GET unless isPost is true.
        final String userAgent = DezillaApplication.getUserAgent(context, null);

        executor.submit(new Runnable() {
            public void run() {
                Connection.Response response = null;
                try {
                    Connection con = Jsoup.connect(url)
                                          .userAgent(userAgent)
                                          .timeout(32000)
                                          .parser(Parser.htmlParser());

                    if (isPost) {
                        con.method(Connection.Method.POST);
                    }
                    // A null map sends no parameters instead of failing.
                    if (map != null) {
                        con.data(map);
                    }
                    con.header("Content-Type", "application/x-www-form-urlencoded");
                    response = con.execute();
                    // If this parse throws, response is already set, so the listener still gets
                    // onSuccess with it.
                    response.parse();

                    LogUtil.logInfo("JsoupHelper", "********** [ResponseData] **********");
                    LogUtil.logInfo("JsoupHelper", "[url] " + url);
                    LogUtil.logInfo("JsoupHelper", "[statusCode] " + response.statusCode());
                    LogUtil.logInfo("JsoupHelper", "[Requestbody] " + String.valueOf(map));
                    LogUtil.logInfo("JsoupHelper", "[Responsebody] " + response.body());

                } catch (IOException ex) {
                    // Only IOException is caught; any other exception ends the task inside the
                    // executor's Future, and the listener is never called.
                    LogUtil.logErrorWithError("JsoupHelper", "startRequest", ex);
                }

                // A null response, meaning execute threw, is delivered as onFailure.
                if (listener != null) {
                    new Delivery().deliverResponse(response, listener);
                }
            }
        });
    }

    /**
     * Applied before execute to every connection except the one in sendRequest; its body is empty,
     * so connections carry only the options set by each caller.
     */
    private static void applyConnectionOptions(Connection con) {
    }

    /**
     * onSuccess gets the final URL, the parsed Document and the formatted Date header. onFailure
     * gets the Date header when the server answered, and gets an HTTP status string only from
     * requestVerify.
     */
    public interface Listener {
        void onSuccess(String url, Document document, String serverDate);

        void onFailure(String serverDate, String statusCode);
    }

    /**
     * Plain GET of an XML document with no cookies or parameters.
     */
    public void fetchDocument(Context context, final String url, final Listener listener) {
        final String userAgent = DezillaApplication.getUserAgent(context, null);

        executor.submit(new Runnable() {

            @Override
            public void run() {
                String serverDate = null;
                String resultUrl = null;
                Document document = null;

                try {
                    Connection con = Jsoup.connect(url)
                            .parser(Parser.xmlParser())
                            .userAgent(userAgent)
                            .timeout(32000);
                    applyConnectionOptions(con);
                    Connection.Response res = con.execute();
                    // The Date header and final URL are captured before parsing, so a parse
                    // failure still reports the server date through onFailure.
                    serverDate = DateUtil.formatRfcDateToTokyo(res.header("Date"));
                    resultUrl = res.url().toString();
                    document = res.parse();

                    LogUtil.logInfo("JsoupHelper", "********** [ResponseData] **********");
                    LogUtil.logInfo("JsoupHelper", "[url] " + url);
                    LogUtil.logInfo("JsoupHelper", "[statusCode] " + res.statusCode());
                    LogUtil.logInfo("JsoupHelper", "[Responsebody] " + res.body());
                } catch (IOException ex) {
                    LogUtil.logErrorWithError("JsoupHelper", "get:" + url, ex);
                }

                // Success depends only on whether a Document was produced; statusCode is always
                // null on this path.
                if (listener != null)
                    new Delivery().deliver(resultUrl, document, serverDate, listener, null);
            }
        });
    }

    /**
     * Logs the ticket only as *** or null, then sends it as the single cookie VTKT through
     * requestVerify.
     */
    public void getWithCookie(Context context, final boolean isPost, final String url, final String vtkt,
                              final Listener listener) {
        LogUtil.logDebug("JsoupHelper", "get: isPost=" + isPost + ", url=" + url + ", vtkt="
                + (vtkt != null ? "***" : "null"));
        requestVerify(context, isPost, url, Collections.singletonMap("VTKT", vtkt), listener);
    }

    /**
     * Like getWithCookie but sends the given cookies (for the ticket check, CCADAST) instead of
     * VTKT.
     */
    public void requestVerify(Context context, final String url, final Map<String, String> cookies,
                              final Listener listener) {
        // Always sent as a GET.
        requestVerify(context, false, url, cookies, listener);
    }

    /**
     * Shared by getWithCookie and the cookie overload of requestVerify; no parser is set, so
     * jsoup's default HTML parser is used.
     */
    private void requestVerify(Context context, final boolean isPost, final String url,
                               final Map<String, String> cookies, final Listener listener) {
        final String userAgent = DezillaApplication.getUserAgent(context, null);

        executor.submit(new Runnable() {

            @Override
            public void run() {
                String serverDate = null;
                String statusCode = null;
                String resultUrl = null;
                Document document = null;

                try {
                    Connection con = Jsoup.connect(url)
                            .cookies(cookies)
                            .userAgent(userAgent)
                            .timeout(32000);
                    if (isPost) {
                        con.method(Connection.Method.POST);
                    }
                    applyConnectionOptions(con);
                    Connection.Response res = con.execute();
                    serverDate = DateUtil.formatRfcDateToTokyo(res.header("Date"));
                    resultUrl = res.url().toString();
                    document = res.parse();

                    LogUtil.logInfo("JsoupHelper", "********** [ResponseData] **********");
                    LogUtil.logInfo("JsoupHelper", "[url] " + url);
                    LogUtil.logInfo("JsoupHelper", "[statusCode] " + res.statusCode());
                    LogUtil.logInfo("JsoupHelper", "[Responsebody] " + res.body());
                } catch (Exception ex) {
                    LogUtil.logWarnWithError("JsoupHelper", "url=" + url, ex);
                    // Unlike fetchDocument and postForm, this catches every Exception, and for
                    // HTTP error statuses it passes the code as a string to onFailure; for
                    // example, 404 becomes "404".
                    if (ex instanceof HttpStatusException) {
                        statusCode = String.valueOf(((HttpStatusException)ex).getStatusCode());
                    }
                }

                if (listener != null)
                    new Delivery().deliver(resultUrl, document, serverDate, listener, statusCode);
            }
        });
    }

    /**
     * Sends the map as a POST form body, parses the reply with jsoup's default HTML parser and
     * reports through the same Listener as fetchDocument.
     */
    public void postForm(Context context, final String url, final Map map, final Listener listener) {

        final String userAgent = DezillaApplication.getUserAgent(context, null);

        executor.submit(new Runnable() {

            @Override
            public void run() {
                String serverDate = null;
                String resultUrl = null;
                Document document = null;

                try {
                    Connection con = Jsoup.connect(url)
                            .userAgent(userAgent)
                            .timeout(32000)
                            .method(Connection.Method.POST)
                            .data(map);
                    con.header("Content-Type", "application/x-www-form-urlencoded");
                    applyConnectionOptions(con);
                    Connection.Response res = con.execute();
                    serverDate = DateUtil.formatRfcDateToTokyo(res.header("Date"));
                    resultUrl = res.url().toString();
                    document = res.parse();

                    LogUtil.logInfo("JsoupHelper", "********** [ResponseData] **********");
                    LogUtil.logInfo("JsoupHelper", "[url] " + url);
                    LogUtil.logInfo("JsoupHelper", "[statusCode] " + res.statusCode());
                    LogUtil.logInfo("JsoupHelper", "[Requestbody] " + String.valueOf(map));
                    LogUtil.logInfo("JsoupHelper", "[Responsebody] " + res.body());
                } catch (IOException ex) {
                    LogUtil.logErrorWithError("JsoupHelper", "post:" + url, ex);
                }

                if (listener != null)
                    new Delivery().deliver(resultUrl, document, serverDate, listener, null);
            }
        });
    }

    /**
     * Delivers responses to the listeners on the main thread.
     */
    private static final class Delivery extends Handler {
        /**
         * Bound to the main looper, so every runnable posted below runs on the UI thread,
         * whichever worker created the Delivery.
         */
        public Delivery() {
            super(Looper.getMainLooper());
        }

        /**
         * A delayMillis of 0 posts right away; a null response is passed on as it is.
         */
        void deliverDelayed(final CpsResponse response, final CpsListener listener, long delayMillis) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            }, delayMillis);
        }

        void deliver(final String resUrl, final Document doc, final String serverDate,
                     final Listener listener, final String statusCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A non-null Document is the only success test; resUrl and serverDate may
                    // still be null on failure.
                    if (doc != null) {
                        listener.onSuccess(resUrl, doc, serverDate);
                    } else {
                        listener.onFailure(serverDate, statusCode);
                    }
                }
            });
        }

        void deliverResponse(final Connection.Response response, final ResponseListener listener) {
            post(new Runnable() {
                public void run() {
                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFailure();
                    }
                }
            });
        }
    }

}
