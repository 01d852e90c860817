/*
 * Three media kinds; events write their lower-cased names as content_type.
 */
package com.pelvovel.cameraplus.ui.event;

public enum MediaType {
    PHOTO,
    VIDEO,
    GIF
}
