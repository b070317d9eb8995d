/*
 * Wraps one OkHttp client for blocking GET and POST calls. Each request takes its URL from
 * buildUrl and its headers from the shared HttpOptions, plus a closing Connection header. The
 * status, message and body are then copied into an HttpResponse. Exceptions thrown during the call
 * are caught, so a failed call leaves that HttpResponse at its defaults: code 500 and an empty
 * body. Every call blocks the calling thread until the whole body has been read.
 */
package com.brilavan.core.common.http;

import android.util.Log;

import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    /**
     * Built once by init. The timeouts are read only at that moment, so later changes to the
     * options timeout fields never reach this client, while header changes do.
     */
    private OkHttpClient client;
    private HttpOptions options;

    public HttpClient(){
        options = new HttpOptions();
        init();
    }

    /**
     * Timeouts are in seconds, 60 each by default. NO_PROXY makes the client connect directly even
     * when the system has a proxy configured.
     */
    private void init(){
        client = new OkHttpClient.Builder()
                .connectTimeout(options.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(options.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(options.writeTimeout, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    /**
     * Appends each entry as key=value in the map's iteration order, with no URL encoding. Example:
     * base "/p" with a=1, b=2 gives "/p?a=1&b=2". If the base already contains "?", every pair is
     * joined with "&", so "/p?x=0" becomes "/p?x=0&a=1&b=2". A null or empty map returns the base
     * unchanged.
     */
    public static String buildUrl(String baseUrl, Map<String, String> params){
        if(params == null){
            return baseUrl;
        } else {
            StringBuilder sb = new StringBuilder(baseUrl);

            boolean isFirstParam = true;
            for(Map.Entry<String, String> entry : params.entrySet()){
                if(isFirstParam && !baseUrl.contains("?")){
                    isFirstParam = false;
                    sb.append("?");
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    continue;
                }

                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
            baseUrl = sb.toString();
        }

        return  baseUrl;
    }

    /**
     * Rebuilt for every request, so headers put into the options map apply to the next call.
     * Connection: close is added last, asking that the connection not be kept alive.
     */
    Headers buildHeaders(){
        Headers.Builder headerBuilder = new Headers.Builder();
        for(String key : options.getHeaders().keySet()){
            String value = options.getHeaders().get(key);
            headerBuilder.add(key, value);
        }

        headerBuilder.add("Connection", "close");

        return headerBuilder.build();
    }

    public HttpResponse get(String url) {
        return getWithParams(url, null);
    }

    /**
     * Any exception from the call or from reading the body is printed. The HttpResponse is still
     * returned with whatever fields were set before the failure.
     */
    public HttpResponse getWithParams(String url, Map<String, String> params) {
        Request request = new Request.Builder()
                .url(buildUrl(url, params))
                .headers(buildHeaders())
                .get()
                .build();
        Response response = null;

        HttpResponse httpResponse = new HttpResponse();
        try {
            response = client.newCall(request).execute();
            httpResponse.setCode(response.code());
            httpResponse.setMessage(response.message());
            httpResponse.setBody(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpResponse;
    }

    public HttpResponse post(String url, String body) {
        // The body is sent as plain UTF-8 text.
        MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

        RequestBody requestBody = RequestBody.create(mediaType, body);

        return execute(url, requestBody);
    }

    /**
     * Takes the url as given, with no params added. Exceptions are dropped without printing, so a
     * failure shows only as code 500 in the result.
     */
    private HttpResponse execute(String url, RequestBody body) {
        Log.i("HttpClient", "url: "+url+"RequestBody : " + body.toString());
        Request request = new Request.Builder()
                .url(url)
                .headers(buildHeaders())
                .post(body)
                .build();
        HttpResponse httpResponse = new HttpResponse();
        try {
            Response response = client.newCall(request).execute();
            httpResponse.setCode(response.code());
            httpResponse.setMessage(response.message());
            httpResponse.setBody(response.body().string());
        }catch (Exception e) {
        }
        return httpResponse;
    }
}
