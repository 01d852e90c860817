/*
 * Holds the bitrate, frame size, frame rate and on/off flag for video. Each starts at a fixed
 * default and is changed one server ConfigResponseItem at a time through setConfigItem, or
 * directly through the setters.
 */
package com.pelvovel.cameraplus.sdk.config;

import com.pelvovel.cameraplus.sdk.api.ConfigResponseItem;

public class VideoConfig {

    private int bitrate;

    private int width;

    private int height;

    private int fps;

    private boolean enabled;

    /**
     * These defaults stay in force for any field that no later item or setter changes. The height
     * of 960 is larger than the width of 720.
     */
    public VideoConfig() {
        this.bitrate = 4000000;
        this.width = 720;
        this.height = 960;
        this.fps = 24;
        this.enabled = true;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setConfigItem(ConfigResponseItem item) {
        // Matching is exact and case-sensitive, and the switch key is "enable", not "enabled".
        // Unknown codes change nothing. A null code throws NullPointerException in a string
        // switch.
        switch (item.getParamCode()) {
            case "bitrate":
                // A non-numeric value makes parseInt throw NumberFormatException, and the field
                // keeps its old value. For example, "4000000" becomes 4000000.
                bitrate = Integer.parseInt(item.getParamValue());
                break;
            case "width":
                width = Integer.parseInt(item.getParamValue());
                break;
            case "height":
                height = Integer.parseInt(item.getParamValue());
                break;
            case "fps":
                fps = Integer.parseInt(item.getParamValue());
                break;
            case "enable":
                // parseBoolean gives true only for "true" in any letter case. "yes", "1" or null
                // all give false and disable video.
                enabled = Boolean.parseBoolean(item.getParamValue());
                break;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
