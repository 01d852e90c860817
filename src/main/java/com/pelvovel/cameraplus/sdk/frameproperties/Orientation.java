package com.pelvovel.cameraplus.sdk.frameproperties;

import com.google.gson.annotations.SerializedName;

/**
 * How a frame's art is laid out. The combined values name the layout for portrait first, then
 * for landscape.
 */
public enum Orientation {
    @SerializedName("vertical")
    VERTICAL,
    @SerializedName("horizontal")
    HORIZONTAL,
    @SerializedName("vertical_horizontal")
    VERTICAL_HORIZONTAL,
    @SerializedName("horizontal_vertical")
    HORIZONTAL_VERTICAL
}
