package com.pelvovel.cameraplus.sdk.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs one request: the value is the lower-case hex HMAC-SHA256 of nonce followed by timestamp
 * (seconds), keyed with the API secret. The nonce and timestamp travel in the body, the value in
 * the "signature" header, so the server can recompute it.
 */
public class Signature {

    private final String nonce;
    private final long timestamp;
    private final String value;

    public Signature(String apiSecret) {
        nonce = UUID.randomUUID().toString();
        timestamp = System.currentTimeMillis() / 1000L;
        // Requests are built before CameraPlusClient checks the credentials, so a missing secret
        // must not throw here; such a request is never sent.
        value = apiSecret == null ? null : hmacSha256Hex(apiSecret, nonce + timestamp);
    }

    private static String hmacSha256Hex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a required JCA algorithm.
            throw new IllegalStateException(e);
        }
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }
}
