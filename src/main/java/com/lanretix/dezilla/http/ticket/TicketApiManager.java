/*
 * Sends ticket web API calls through Retrofit and hands each outcome to a listener. A lazily
 * created singleton holds two services. They share one base URL, body logging, the default cookie
 * store and 15-second timeouts, and differ only in whether OkHttp follows redirects. sendRequest
 * picks a service from the request and issues a POST or a GET. In the asynchronous callback it
 * turns the reply into a parsed BaseResponse, a redirect target or an ErrorResponse. Bodies with a
 * declared length of zero are mapped to null before Gson sees them.
 */
package com.lanretix.dezilla.http.ticket;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.DateUtil;
import com.lanretix.dezilla.common.LogUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * チケットアプリウェブAPIマネージャ
 */
public class TicketApiManager {
    private static final String logTag = TicketApiManager.class.getSimpleName();
    /**
     * Both services are built once in the constructor and reused by every call; the request's
     * followsRedirects() decides which one is used.
     */
    private TicketApiService followRedirectService; // 遷移先を辿るサービス
    private TicketApiService noRedirectService; // 遷移先を辿らないサービス

    /**
     * onError receives null when the call failed, the body could not be mapped or handling the
     * reply threw; otherwise it receives an ErrorResponse that carries the status code.
     */
    public interface Listener {
        void onSuccess(BaseResponse response);

        void onError(ErrorResponse response);
    }

    /**
     * Only listeners of this type get a 30x reply as onRedirect with the Location header value; a
     * plain Listener gets the same reply through onError.
     */
    public interface RedirectListener extends Listener {
        void onRedirect(String nextUri);
    }

    // 空のレスポンスボディは null として扱う
    class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // This factory is registered before the Gson factory, so nextResponseBodyConverter
            // skips it and returns the Gson converter, which receives every non-empty body.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return body -> {
                // contentLength() is -1 when the length is unknown, so only a declared length of
                // zero yields null.
                if (body.contentLength() == 0) {
                    return null;
                }
                return delegate.convert(body);
            };
        }
    }


    /**
     * Set once by the synchronized getInstance and never replaced.
     */
    private static TicketApiManager instance;

    /**
     * getInstance から呼び出すコンストラクタ
     */
    private TicketApiManager() {
        // 遷移先を辿るサービス
        followRedirectService = createService(true);
        // 遷移先を辿らないサービス
        noRedirectService = createService(false);
    }

    /**
     * 個別のサービス作成
     *
     * @param followRedirect true:遷移先を辿るサービス
     * @return サービス
     */
    private TicketApiService createService(boolean followRedirect) {

        // Both services share this base URL; the API name from the request is appended as the
        // relative path through the {apiName} templates in TicketApiService.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://ticket-server.example/ticket/api/")
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // At BODY level every request and response is logged with its headers and body, through
        // LogUtil at info level under this class's tag.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
                new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(String message) {
                        LogUtil.logInfo(logTag, message);
                    }
                });
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // クッキーの保持
        CookieHandler cookieHandler = CookieHandler.getDefault();
        // The cookie jar wraps the process-wide default CookieHandler as it is when the service is
        // built, so both services read and write the same cookie store.
        clientBuilder
                .addInterceptor(logging)
                .cookieJar(new JavaNetCookieJar(cookieHandler))
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .followRedirects(followRedirect);
        builder.client(clientBuilder.build());

        Retrofit retrofit = builder.build();
        return retrofit.create(TicketApiService.class);
    }

    /**
     * インスタンス取得
     *
     * @return インスタンス
     */
    public synchronized static TicketApiManager getInstance() {
        if (instance == null) {
            instance = new TicketApiManager();
        }
        return instance;
    }

    /**
     * APIリクエスト. listenerはコールバック
     * @param context コンテキスト
     * @param request リクエスト
     * @param listener リクエスト用リスナー
     */
    public void sendRequest(final Context context, final BaseRequest request, final Listener listener) {

        final String userAgent = DezillaApplication.getUserAgent(context, null);

        TicketApiService service;
        // Requests that follow redirects let OkHttp do so. Other requests get 3xx responses back in
        // onResponse, where a RedirectListener can take them.
        if (request.followsRedirects()) {
            // 遷移先を辿るサービスを使う
            service = followRedirectService;
        } else {
            // 遷移先を辿らないサービスを使う
            service = noRedirectService;

        }
        Call<JsonObject> call;
        // Requests that need authentication go as POST with getBody() as the raw body. All others
        // go as GET with getQueryParams() as the query string. Both carry getHeaders() and the
        // path from getPath().
        if (request.isAuthRequired()) {
            RequestBody body = RequestBody.create(MediaType.parse("text/plan"), request.getBody());
            call = service.postApi(
                    userAgent,
                    request.getHeaders(),
                    request.getPath(),
                    body);
        } else {
            call = service.getApi(
                    userAgent,
                    request.getHeaders(),
                    request.getPath(),
                    request.getQueryParams());
        }
        // enqueue returns at once and runs the call in the background; the listener is only ever
        // called from this callback.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    int statusCode = response.code();
                    Headers header = response.headers();
                    // The server's Date header, converted by DateUtil.formatRfcDateToTokyo, is
                    // copied into the message field of both success and error responses. A missing
                    // or empty header leaves that field null.
                    String date = (header == null)?null : header.get("Date");
                    if (TextUtils.isEmpty(date)){
                        date = null;
                    } else {
                        date = DateUtil.formatRfcDateToTokyo(date);
                    }
                    LogUtil.logDebug(logTag, "onResponse code=" + statusCode);
                    // Integer division groups codes by tens. 204 / 10 = 20, so 204 is treated as
                    // success. 210 / 10 = 21, so 210 falls through to the error branch. The 3xx
                    // test below works the same way for 300 to 309.
                    if (statusCode/10 == 20) {
                        // 2XX 正常のとき
                        JsonObject json = (JsonObject) response.body();
                        // A 204 or an empty body (null from the empty-body converter) counts as an
                        // empty object, so fromJson still gives a response.
                        if (json == null) {
                            json = new JsonObject();
                        }
                        BaseResponse res;
                        try {
                            Gson gson = new Gson();
                            // The JSON tree is mapped onto the class the request names. Any
                            // exception here reports onError(null) and skips onSuccess.
                            res = (BaseResponse) gson.fromJson(json, request.getResponseClass());
                        } catch (Exception e) {
                            LogUtil.logDebug(TicketApiManager.class.getSimpleName(),"parse error");
                            listener.onError(null);
                            return;
                        }
                        // The raw tree is kept on the response next to the mapped fields.
                        res.json = json;
                        res.message = date;
                        listener.onSuccess(res);
                        return;
                    } else if (statusCode/10 == 30 && listener instanceof RedirectListener){
                        // 3XX リダイレクトのとき
                        String location = response.headers().get("Location");
                        ((RedirectListener) listener).onRedirect(location);
                        return;
                    }
                    // Reached for every reply that is not 2xx, and for 3xx replies when the
                    // listener is not a RedirectListener; response.message() is the HTTP reason
                    // phrase.
                    ErrorResponse error = new ErrorResponse(statusCode, response.message());
                    // Retrofit leaves body() null for replies that are not 2xx, so json is null
                    // here; the error body is not read.
                    error.json = (JsonObject)response.body();
                    error.message = date;
                    listener.onError(error);
                } catch (Exception e) {
                    // Any exception while handling the reply is logged and reported as
                    // onError(null), including one thrown by the listener's own onSuccess.
                    LogUtil.logWarnThrowable(logTag, e);
                    listener.onError(null);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Network errors, timeouts, cancellation and bodies the Gson converter cannot read
                // arrive here with no status, so the listener gets null.
                LogUtil.logDebugWithError(TicketApiManager.class.getSimpleName(), "onFailure", t);
                listener.onError(null);
            }
        });

    }

}
