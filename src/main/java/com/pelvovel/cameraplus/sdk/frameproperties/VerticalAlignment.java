/*
 * Gson reads a frame's vertical_alignment JSON value, written in lowercase, into these constants;
 * FrameProperties starts at MIDDLE.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

import com.google.gson.annotations.SerializedName;

public enum VerticalAlignment {
    @SerializedName("top")
    TOP,
    @SerializedName("middle")
    MIDDLE,
    @SerializedName("bottom")
    BOTTOM
}
