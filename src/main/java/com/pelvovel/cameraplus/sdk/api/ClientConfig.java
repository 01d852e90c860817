package com.pelvovel.cameraplus.sdk.api;

/**
 * Immutable host and credentials of the API client. Any value may be null until the platform
 * reads them from the manifest.
 */
public class ClientConfig {

    private final String baseUrl;
    private final String apiSecret;
    private final String apiKey;
    private final String bundle;
    private final String platform;
    private final String appId;

    public ClientConfig(String baseUrl, String apiSecret, String apiKey, String bundle,
                        String platform, String appId) {
        this.baseUrl = baseUrl;
        this.apiSecret = apiSecret;
        this.apiKey = apiKey;
        this.bundle = bundle;
        this.platform = platform;
        this.appId = appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBundle() {
        return bundle;
    }

    public String getPlatform() {
        return platform;
    }
}
