package com.pelvovel.cameraplus.sdk.api;

/**
 * Makes presigned storage URLs for object keys such as "files/fonts/Arial.ttf".
 */
public interface AwsUrlGenerator {

    String generatePresignedURL(String objectKey);

    String generateUploadPresignedUrl(String objectKey, String contentType);
}
