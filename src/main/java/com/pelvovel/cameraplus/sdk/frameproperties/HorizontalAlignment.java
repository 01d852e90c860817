/*
 * Gson reads a frame's horizontal_alignment JSON value, written in lowercase, into these
 * constants; FrameProperties starts at CENTER.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

import com.google.gson.annotations.SerializedName;

public enum HorizontalAlignment {
    @SerializedName("left")
    LEFT,
    @SerializedName("center")
    CENTER,
    @SerializedName("right")
    RIGHT
}
