package com.pelvovel.cameraplus.sdk.cache;

/**
 * Kinds of files kept in the SDK caches.
 */
public enum CacheContent {
    AR,
    FONT,
    IMAGE,
    PROPERTY,
    RENDER
}
