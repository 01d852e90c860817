package com.pelvovel.cameraplus.sdk.common;

/**
 * Result of an asynchronous operation: a status, the data, and a code and message describing it.
 * Codes are strings; the REST layer puts the HTTP status there, e.g. "200" or "503".
 *
 * @param <T> Type of the data.
 */
public class Resource<T> {

    public enum Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    /**
     * Receives resource updates.
     */
    public interface Listener<T> {
        void onUpdate(Resource<T> resource);
    }

    private final Status status;
    private final T data;
    private final String code;
    private final String message;

    private Resource(Status status, T data, String code, String message) {
        this.status = status;
        this.data = data;
        this.code = code;
        this.message = message;
    }

    public static <T> Resource<T> createSuccess(T data, String code) {
        return new Resource<>(Status.SUCCESS, data, code, null);
    }

    /**
     * Error results may still carry data, e.g. the last known state.
     */
    public static <T> Resource<T> createError(String code, String message, T data) {
        return new Resource<>(Status.ERROR, data, code, message);
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public Status getStatus() {
        return status;
    }
}
