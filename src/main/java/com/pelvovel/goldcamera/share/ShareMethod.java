/*
 * Identifies each share channel; each ShareResult records which one produced it.
 */
package com.pelvovel.goldcamera.share;

public enum ShareMethod {
    FACEBOOK,
    TWITTER,
    INSTAGRAM,
    SNAPCHAT,
    EMAIL,
    TEXT,
    MORE
}
