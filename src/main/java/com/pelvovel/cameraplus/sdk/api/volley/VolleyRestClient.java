package com.pelvovel.cameraplus.sdk.api.volley;

import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.api.RestRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * RestClient on Volley. Results are delivered on one background thread, not the main thread:
 * the callers post to LiveData and chain further requests from their callbacks.
 */
public class VolleyRestClient implements RestClient {

    private static final String SUCCESS_CODE = "200";
    private static final String NO_CONNECTION_CODE = "503";
    private static final String NO_URL_CODE = "400";
    private static final String UNKNOWN_ERROR_CODE = "500";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private final RequestQueue queue;
    private final Executor delivery = Executors.newSingleThreadExecutor();

    public VolleyRestClient(Context context) {
        queue = new RequestQueue(
                new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()),
                4,
                new ExecutorDelivery(delivery));
        queue.addRequestEventListener(VolleyRestClient::onRequestEvent);
        queue.start();
    }

    private static void onRequestEvent(Request<?> request, int event) {
        if (!(request instanceof BytesRequest)) {
            return;
        }
        RestRequest.StatusListener listener = ((BytesRequest) request).statusListener;
        if (listener == null) {
            return;
        }
        switch (event) {
            case RequestQueue.RequestEvent.REQUEST_QUEUED:
                listener.onStatusChanged(RestRequest.Status.QUEUED);
                break;
            // A cached request starts with its cache lookup, any other with the network.
            case RequestQueue.RequestEvent.REQUEST_CACHE_LOOKUP_STARTED:
            case RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_STARTED:
                listener.onStatusChanged(RestRequest.Status.RUNNING);
                break;
            case RequestQueue.RequestEvent.REQUEST_FINISHED:
                listener.onStatusChanged(RestRequest.Status.FINISHED);
                break;
        }
    }

    /**
     * Every failure carries a code: the HTTP status when the server answered (with its body as
     * data), "503" when it could not be reached.
     */
    private static Resource<byte[]> toErrorResource(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            return Resource.createError(Integer.toString(response.statusCode), "HTTP " + response.statusCode, response.data);
        }
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            return Resource.createError(NO_CONNECTION_CODE, "No connection", null);
        }
        return Resource.createError(UNKNOWN_ERROR_CODE, String.valueOf(error), null);
    }

    @Override
    public void process(RestRequest request, Resource.Listener<byte[]> listener) {
        // Blob URLs are null when no CloudFront key is configured; callers retry through storage. The
        // answer takes the delivery thread as any other does, so the client's report of this request
        // comes before that of the retry it starts: else a refused retry could be followed by this
        // request's report and leave the connection state at Connected while offline.
        if (request.getUrl() == null) {
            delivery.execute(() -> listener.onUpdate(Resource.createError(NO_URL_CODE, "No URL", null)));
            return;
        }
        int method = request.getMethod() == RestRequest.Method.POST ? Request.Method.POST : Request.Method.GET;
        byte[] body = request.getBody() != null ? request.getBody().getBytes(StandardCharsets.UTF_8) : null;
        BytesRequest bytesRequest = new BytesRequest(method, request.getUrl(), request.getHeaders(),
                body, JSON_CONTENT_TYPE, listener);
        bytesRequest.statusListener = request.getStatusListener();
        bytesRequest.setShouldCache(request.isEnableCaching());
        queue.add(bytesRequest);
    }

    @Override
    public void uploadFile(String url, File file, Map<String, String> headers, String contentType,
                           Resource.Listener<byte[]> listener) {
        if (url == null) {
            delivery.execute(() -> listener.onUpdate(Resource.createError(NO_URL_CODE, "No URL", null)));
            return;
        }
        byte[] body;
        try {
            body = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Timber.e(e);
            delivery.execute(() -> listener.onUpdate(
                    Resource.createError(UNKNOWN_ERROR_CODE, "Could not read " + file.getPath(), null)));
            return;
        }
        BytesRequest bytesRequest = new BytesRequest(Request.Method.PUT, url, headers, body, contentType, listener);
        bytesRequest.setShouldCache(false);
        queue.add(bytesRequest);
    }

    /**
     * A request whose answer is the raw body bytes.
     */
    private static class BytesRequest extends Request<byte[]> {
        private final Map<String, String> headers;
        private final byte[] body;
        private final String contentType;
        private final Resource.Listener<byte[]> listener;
        private RestRequest.StatusListener statusListener;

        BytesRequest(int method, String url, Map<String, String> headers, byte[] body, String contentType,
                     Resource.Listener<byte[]> listener) {
            super(method, url, error -> listener.onUpdate(toErrorResource(error)));
            this.headers = headers;
            this.body = body;
            this.contentType = contentType;
            this.listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        public String getBodyContentType() {
            return contentType;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            // Volley only delivers 2xx answers (or cache hits) here.
            listener.onUpdate(Resource.createSuccess(response, SUCCESS_CODE));
        }
    }
}
