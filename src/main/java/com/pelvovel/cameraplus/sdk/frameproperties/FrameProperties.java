package com.pelvovel.cameraplus.sdk.frameproperties;

import com.google.gson.annotations.SerializedName;

/**
 * A frame's render properties, the Gson model of its tb_props JSON: the art's size in pixels, its
 * layout and where it sits in landscape, and the text slots drawn onto it. A slot may be absent.
 */
public class FrameProperties {
    private int width;
    private int height;
    private Orientation orientation = Orientation.VERTICAL;
    @SerializedName("horizontal_alignment")
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
    @SerializedName("vertical_alignment")
    private VerticalAlignment verticalAlignment = VerticalAlignment.MIDDLE;
    private TextProperties city;
    private TextProperties date;
    private TextProperties time;
    @SerializedName("non_partner")
    private TextProperties nonPartner;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public TextProperties getCity() {
        return city;
    }

    public TextProperties getDate() {
        return date;
    }

    public TextProperties getTime() {
        return time;
    }

    public TextProperties getNonPartner() {
        return nonPartner;
    }

    /**
     * True when the frame itself shows the date or the time, so no separate date stamp is needed.
     */
    public boolean containsDateOrTime() {
        return (date != null && date.isVisible()) || (time != null && time.isVisible());
    }
}
