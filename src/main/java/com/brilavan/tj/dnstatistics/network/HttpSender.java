/*
 * Sends blocking HTTP GET and POST requests through one shared OkHttp client, built once with
 * 15-second connect, read and write timeouts and no proxy. Callers reach it through getInstance,
 * which creates the single instance on first use. Both request methods run on the calling thread
 * and catch every exception. They signal failure by returning an empty string rather than
 * throwing.
 */
package com.brilavan.tj.dnstatistics.network;

import com.brilavan.core.common.utils.LogUtil;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * http request sender
 */
public class HttpSender {

    /**
     * Created lazily by getInstance; every later caller shares this instance and its client.
     */
    private static HttpSender instance;
    private OkHttpClient client;

    private HttpSender() {
        try {
            client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)//Do not use the system proxy
                    .build();

        } catch (Exception e) {
            // If building the client throws, client stays null, and later requests end in their
            // catch blocks and return an empty string.
            e.printStackTrace();
        }
    }

    public static HttpSender getInstance() {
        if (instance == null) {
            instance = new HttpSender();
        }
        return instance;
    }

    /**
     * Http get data request
     */
    public String httpGet(String url) {
        // Stays empty for any status outside 200 to 299 and for any exception, so an empty result
        // cannot be told apart from an empty body.
        String responseStr = "";
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            int code = response.code();
            if (code < 300 && code >= 200) {
                responseStr = response.body().string();
                LogUtil.i("tj-dnstatistics", "okhttp get success! body: " + responseStr);
            }
            LogUtil.i("tj-dnstatistics", "okhttp get code: " + code + " msg: " + response.message());
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("tj-dnstatistics", "okhttp get is Exception: " + e.getMessage());
        }
        return responseStr;
    }

    /**
     * Initiate a http post data request
     */
    public String httpPost(String url, byte[] bytes) {
        // Empty unless the server answers with a 2xx status and a JSON object body.
        String errCode = "";
        try {
            MediaType mediaType = MediaType.parse("application/octet-stream");
            RequestBody body = RequestBody.create(mediaType, bytes);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            int code = response.code();
            if (code < 300 && code >= 200) {
                // A body that is not a JSON object throws JSONException, which is caught below, so
                // the method returns an empty string; optString also yields an empty string when
                // errCode is absent.
                JSONObject resultJson = new JSONObject(response.body().string());
                errCode = resultJson.optString("errCode");
                LogUtil.i("tj-dnstatistics", "okhttp send data success! serverCode: " + errCode +
                        " serverMsg: " + resultJson.optString("errMsg"));
            }
            LogUtil.i("tj-dnstatistics", "okhttp post code: " + code + " msg: " + response.message());
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("tj-dnstatistics", "okhttp post is Exception: " + e.getMessage());
        }
        return errCode;
    }
}
