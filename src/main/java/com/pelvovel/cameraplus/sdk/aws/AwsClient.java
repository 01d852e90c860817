/*
 * Reads the storage base URL, key id and secret from the app's manifest meta-data once, at
 * construction, and turns object keys into signed URLs for downloads (GET) and uploads (PUT). Both
 * public methods go through one signing step that differs only in the HTTP method and content type
 * it signs.
 */
package com.pelvovel.cameraplus.sdk.aws;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.api.AwsUrlGenerator;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Presigns storage URLs. The storage base URL comes from the manifest meta-data
 * "com.pelvovel.hdcam.storage"; a URL is "base/key?KeyId=..&Signature=..", where the signature is
 * the hex HMAC-SHA256 of "METHOD\ncontentType\nkey" keyed with LIV_API_SECRET. Without these
 * settings no URL can be made and null is returned.
 */
public class AwsClient implements AwsUrlGenerator {

    private String storageUrl;
    private String keyId;
    private String secret;

    /**
     * A missing package or absent meta-data is not an error here: the fields just stay null, and
     * every later URL request returns null.
     */
    public AwsClient(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                storageUrl = metaData.getString("com.pelvovel.hdcam.storage");
                keyId = metaData.getString("LIV_API_KEY");
                secret = metaData.getString("LIV_API_SECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, negative bytes included, so the 32-byte
     * HMAC-SHA256 result always gives a 64-character string.
     */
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
            // Rethrown unchecked so callers of the URL methods need not handle a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private String presign(String method, String objectKey, String contentType) {
        if (storageUrl == null || keyId == null || secret == null) {
            return null;
        }
        // For a GET of key a/b.png the signed text is "GET", an empty line, then "a/b.png"; the
        // URL carries the encoded key, but the signature covers the raw key.
        String signature = hmacSha256Hex(secret, method + "\n" + contentType + "\n" + objectKey);
        // Key segments are encoded, the slashes between them kept.
        return storageUrl + "/" + Uri.encode(objectKey, "/")
                + "?KeyId=" + Uri.encode(keyId) + "&Signature=" + signature;
    }

    @Override
    public String generatePresignedURL(String objectKey) {
        return presign("GET", objectKey, "");
    }

    @Override
    public String generateUploadPresignedUrl(String objectKey, String contentType) {
        // The content type is part of the signed text, so one key yields a different signature for
        // each content type.
        return presign("PUT", objectKey, contentType);
    }
}
