package com.pelvovel.cameraplus.sdk.platform;

/**
 * Backend the SDK talks to when credentials are set in code.
 */
public enum SdkEnvironment {
    DEVELOPMENT,
    PRODUCTION
}
