/*
 * Result holder that HttpClient fills through the package-private setters. A new instance reads as
 * a failed call, with code 500 and an empty message and body, until those setters run.
 */
package com.brilavan.core.common.http;

public class HttpResponse {
    int code;
    String message;
    String body;
    /**
     * Has no setter and is read only by toString.
     */
    long duration;

    public HttpResponse(){
        code = 500;
        message = "";
        body = "";
        duration = 0;
    }

    void setCode(int code) {
        this.code = code;
    }

    void setBody(String body) {
        this.body = body;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "body='" + body + '\'' +
                ", code=" + code +
                ", duration=" + duration +
                ", message='" + message + '\'' +
                '}';
    }
}
