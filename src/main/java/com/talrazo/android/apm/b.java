/*
 * Builds the JSON upload payload, posts it over HTTP and reads fields from the server's reply, as
 * static helpers called by the upload task in a. d assembles the payload from a config object (c),
 * a cached environment object (e) and one entry per transaction (f). Each transaction entry holds
 * one entry per component (b). Every array entry passes through a, which rejects non-finite
 * numbers via i. j sends the text and returns the raw reply bytes, and g and h read the offset and
 * suspend state from the parsed reply.
 */
package com.talrazo.android.apm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.talrazo.android.apm.util.Args;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class b {

    /**
     * Environment object built once per process by e and then reused; volatile so the
     * double-checked read in e sees a fully built object.
     */
    private static volatile JSONObject a;
    private static final Object b = new Object();

    /**
     * Appends item to the array under arrayName, creating the array on first use; an existing
     * non-array value under that name is an error. Because arrays appear only on append, a payload
     * with no transactions, or a transaction with no components, has no such key.
     */
    private static void a(JSONObject json, String arrayName, Object item) throws JSONException {
        i(item);
        Object array = json.opt(arrayName);
        if (array == null) {
            array = new JSONArray();
        } else if (!(array instanceof JSONArray)) {
            throw new JSONException("JSONObject[" + arrayName + "] is not a JSONArray.");
        }
        json.put(arrayName, ((JSONArray)array).put(item));
    }

    private static JSONObject b(Component component) throws JSONException {
        Args.notNull(component, "component");
        JSONObject json = new JSONObject();

        json.put("type", component.getType());
        // Each entry stands for one occurrence, so count is 1 for every entry.
        json.put("count", 1);
        json.put("time", component.a());
        return json;
    }

    private static JSONObject c(String appKey) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appKey", appKey);
        return json;
    }

    static JSONObject d(Context context, String appKey, Iterable<Transaction> transactions) throws JSONException {
        Args.notNull(context, "context");
        Args.notNull(transactions, "transactions");
        JSONObject payload = new JSONObject();
        payload.put("protocolVersion", 1L);
        payload.put("config", c(appKey));
        payload.put("environment", e(context));

        Iterator iterator = transactions.iterator();

        while(iterator.hasNext()) {
            Transaction transaction = (Transaction)iterator.next();
            JSONObject transactionJson = f(transaction);
            a(payload, "transactions", transactionJson);
        }

        return payload;
    }

    private static JSONObject e(Context context) throws JSONException {
        Args.notNull(context, "context");
        JSONObject environment = a;
        // Double-checked locking: the second read while holding b stops two threads from both
        // building the object.
        if (environment == null) {
            synchronized(b) {
                environment = a;
                if (environment == null) {
                    environment = new JSONObject();
                    environment.put("platform", "Android");
                    environment.put("platformVersion", Build.VERSION.RELEASE);
                    int version;
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        version = packageInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException notFound) {
                        // Throwing here leaves a unset, so a later call tries the lookup again.
                        throw new JSONException("Error retrieving version code");
                    }

                    environment.put("version", String.valueOf(version));
                    environment.put("deviceModel", Build.MODEL);
                    a = environment;
                }
            }
        }

        return environment;
    }

    private static JSONObject f(Transaction transaction) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", transaction.getName());
        json.put("count", 1);
        json.put("time", transaction.b());
        Iterator iterator = transaction.a().iterator();

        while(iterator.hasNext()) {
            Component component = (Component)iterator.next();
            JSONObject componentJson = b(component);
            a(json, "components", componentJson);
        }

        return json;
    }

    static long g(JSONObject json) {
        Args.notNull(json, "jsonResponse");

        try {
            // A missing or non-numeric offset yields 0.
            return json.getLong("offset");
        } catch (JSONException e) {
            return 0L;
        }
    }

    static boolean h(JSONObject json) {
        Args.notNull(json, "jsonResponse");

        try {
            // A missing or non-boolean state yields false, meaning not suspended.
            return json.getBoolean("state");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Rejects infinite and NaN Double or Float values, which JSON text cannot represent; null and
     * all other types pass.
     */
    private static void i(Object item) throws JSONException {
        if (item != null) {
            if (item instanceof Double) {
                Double d = (Double)item;
                if (d.isInfinite() || d.isNaN()) {
                    throw new JSONException("JSON does not allow non-finite numbers.");
                }
            } else if (item instanceof Float) {
                Float f = (Float)item;
                if (f.isInfinite() || f.isNaN()) {
                    throw new JSONException("JSON does not allow non-finite numbers.");
                }
            }

        }
    }

    static byte[] j(String data, String url) throws IOException {
        Args.notNull(data, "jsonData");
        Args.notNull(url, "serverUrl");
        URL connUrl;
        try {
            // Plain concatenation, so url must end in a slash; for example, a base of .../api/
            // becomes .../api/android/data.
            connUrl = new URL(url + "android/data");
        } catch (MalformedURLException e) {
            throw new RuntimeException("Error parsing URL_UPLOAD", e);
        }

        // Android's default charset is UTF-8, which matches the Content-Type header and the byte
        // count given to fixed-length streaming.
        byte[] dataBytes = data.getBytes();
        HttpURLConnection conn = null;
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream responseStream = null;

        byte[] result;
        try {
            // Wraps the connection for Firebase Performance Monitoring; the cast fails for a URL
            // that is not HTTP or HTTPS.
            URLConnection instrumented = (URLConnection) FirebasePerfUrlConnection.instrument(connUrl.openConnection());
            conn = (HttpURLConnection)instrumented;
            // Allows 10 s to connect and 10 s for each read.
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            // The declared length must equal the bytes written below, or the request fails.
            conn.setFixedLengthStreamingMode(dataBytes.length);
            conn.setReadTimeout(10000);

            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                throw new RuntimeException("Error setting request method.", e);
            }

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.connect();
            outputStream = new BufferedOutputStream(conn.getOutputStream());
            outputStream.write(dataBytes);
            outputStream.flush();
            // For an HTTP error status, getInputStream throws IOException, which propagates to the
            // caller.
            inputStream = new BufferedInputStream(conn.getInputStream());
            // Reads the reply in chunks of up to 100 KiB until end of stream.
            byte[] buffer = new byte[102400];
            responseStream = new ByteArrayOutputStream();

            int count;
            while((count = inputStream.read(buffer)) != -1) {
                responseStream.write(buffer, 0, count);
            }

            byte[] response = responseStream.toByteArray();
            result = response;
        } finally {
            // Runs on success and on failure; close errors are ignored so they never replace an
            // exception already in flight.
            if (conn != null) {
                conn.disconnect();
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                    ;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    ;
                }
            }

            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException ignored) {
                    ;
                }
            }

        }

        return result;
    }
}
