/*
 * A plain value holder passed to HttpClient.execute; only the url can be changed after
 * construction.
 */
package com.garvevio.opensdk.l;

import java.util.Map;

/**
 * 一次请求：地址、方法、请求体（可为 null）、请求头
 */
public class HttpRequest {

    private String url;
    private final BaseRequest.HttpMethod method;
    /**
     * With a null body RequestClient sends none; the headers may also be null, and RequestClient
     * then skips them.
     */
    private final String body;
    private final Map<String, String> headers;

    public HttpRequest(String url, BaseRequest.HttpMethod method, String body, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BaseRequest.HttpMethod getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
