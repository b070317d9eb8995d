/*
 * Holds the timeouts in seconds (60 by default) and the extra request headers that HttpClient
 * reads. A LinkedHashMap keeps the headers in the order they were added.
 */
package com.brilavan.core.common.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpOptions {
    int connectTimeout = 60;
    Map<String, String> headers;
    int readTimeout = 60;
    int writeTimeout = 60;

    public HttpOptions(){
        this.headers = new LinkedHashMap<>();
    }

    /**
     * Returns the live map, not a copy, so callers add headers by putting them into it.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "HttpOptions{" +
                "connectTimeout=" + connectTimeout +
                ", headers=" + headers +
                ", readTimeout=" + readTimeout +
                ", writeTimeout=" + writeTimeout +
                '}';
    }
}
