/*
 * Retrofit interface used by TicketApiManager. It declares one POST call and one GET call whose
 * relative URL is the API name alone, each sending a User-Agent header plus a map of extra
 * headers.
 */
package com.lanretix.dezilla.http.ticket;

import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * チケットアプリウェブAPI用
 */
public interface TicketApiService {
    @POST("{apiName}")
    Call<JsonObject> postApi(
            @Header("User-Agent") String userAgent,
            @HeaderMap HashMap<String, String> headers,
            @Path("apiName") String apiName,
            @Body RequestBody body);

    @GET("{apiName}")
    Call<JsonObject> getApi(
            @Header("User-Agent") String userAgent,
            @HeaderMap HashMap<String, String> headers,
            @Path("apiName") String apiName,
            @QueryMap HashMap<String, String> queryParams);

}
