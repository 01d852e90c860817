/*
 * Mutable description of one HTTP request. The request classes fill it in createRequest and the
 * RestClient reads it, and the status listener lets a caller follow the request through the queue.
 */
package com.pelvovel.cameraplus.sdk.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain description of one HTTP request. A new request is a GET without body, headers or
 * caching.
 */
public class RestRequest {

    public enum Method {
        GET,
        POST
    }

    /**
     * The transport reports QUEUED, then RUNNING, then FINISHED as the request moves through its
     * queue.
     */
    public enum Status {
        QUEUED,
        RUNNING,
        FINISHED
    }

    public interface StatusListener {
        void onStatusChanged(Status status);
    }

    private String url;
    private String body;
    /**
     * setHeaders replaces this map rather than merging into it, so headers put here before a
     * setHeaders call are lost.
     */
    private Map<String, String> headers = new HashMap<>();
    private Method method = Method.GET;
    /**
     * This is false unless set, so only requests that opt in, such as font downloads, may be
     * served from a cache.
     */
    private boolean enableCaching;
    private StatusListener statusListener;

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Method getMethod() {
        return method;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnableCaching() {
        return enableCaching;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEnableCaching(boolean enableCaching) {
        this.enableCaching = enableCaching;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
