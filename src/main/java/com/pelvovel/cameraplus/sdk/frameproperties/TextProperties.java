package com.pelvovel.cameraplus.sdk.frameproperties;

import com.google.gson.annotations.SerializedName;

/**
 * One text slot of a frame (city, date, time or campaign name). Positions and sizes are in frame
 * pixels; x and y anchor the text's vertical middle, and alignment says which edge x marks.
 * Colors are hex digits without '#'. The text itself is filled in on the device.
 */
public class TextProperties {
    private String text;
    private boolean visible;
    private String font;
    private String format;
    private float size;
    @SerializedName("minimum_size")
    private float minimumSize;
    private float x;
    private float y;
    private float length;
    private String color = "ffffff";
    // The renderer reads these strings unchecked, so a slot without them still draws.
    private String alignment = "left";
    @SerializedName("line_break")
    private boolean lineBreak;
    @SerializedName("shadow_blur")
    private float shadowBlur;
    @SerializedName("shadow_offset_x")
    private float shadowOffsetX;
    @SerializedName("shadow_offset_y")
    private float shadowOffsetY;
    @SerializedName("shadow_color")
    private String shadowColor = "000000";
    @SerializedName("shadow_opacity")
    private float shadowOpacity;
    @SerializedName("stroke_width")
    private float strokeWidth;
    @SerializedName("stroke_color")
    private String strokeColor = "000000";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getFont() {
        return font;
    }

    public String getFormat() {
        return format;
    }

    public float getSize() {
        return size;
    }

    public float getMinimumSize() {
        return minimumSize;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getLength() {
        return length;
    }

    public String getColor() {
        return color;
    }

    public String getAlignment() {
        return alignment;
    }

    public boolean hasLineBreak() {
        return lineBreak;
    }

    public float getShadowBlur() {
        return shadowBlur;
    }

    public float getShadowOffsetX() {
        return shadowOffsetX;
    }

    public float getShadowOffsetY() {
        return shadowOffsetY;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getStrokeColor() {
        return strokeColor;
    }
}
