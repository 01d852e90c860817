/*
 * Holds one Gson built with the API's date pattern, and its static methods only delegate to it, so
 * callers read and write JSON dates alike.
 */
package com.pelvovel.cameraplus.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * The SDK's one Gson, with the API's date format (e.g. 2026-12-01T10:00:00.000+0000). Bad JSON
 * throws JsonSyntaxException.
 */
public final class JsonUtil {
    /**
     * Gson can be shared across threads, so one instance serves every call; the pattern is the
     * same as User.DATE_FORMATTER.
     */
    private static final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .create();

    private JsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * Takes a Type so generic targets such as lists keep their element type, which a Class cannot
     * carry.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static <T> T fromJson(Reader reader, Class<T> classOfT) {
        return gson.fromJson(reader, classOfT);
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
