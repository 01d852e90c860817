package com.pelvovel.cameraplus.sdk.config;

/**
 * App configuration from the server's config list. Saved as JSON by ConfigLoader, so plain fields
 * only.
 */
public class AppConfig {
    private String cloudFrontPK;
    private String cloudFrontKeypairId;
    private String cloudFrontDomain;
    private boolean timeTravelDefaultEnabled;
    // Never null: the camera reads the video settings before any config has arrived.
    private VideoConfig videoConfig = new VideoConfig();

    public String getCloudFrontDomain() {
        return cloudFrontDomain;
    }

    public String getCloudFrontKeypairId() {
        return cloudFrontKeypairId;
    }

    public String getCloudFrontPK() {
        return cloudFrontPK;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public boolean isTimeTravelDefaultEnabled() {
        return timeTravelDefaultEnabled;
    }

    public void setCloudFrontDomain(String cloudFrontDomain) {
        this.cloudFrontDomain = cloudFrontDomain;
    }

    public void setCloudFrontKeypairId(String cloudFrontKeypairId) {
        this.cloudFrontKeypairId = cloudFrontKeypairId;
    }

    public void setCloudFrontPK(String cloudFrontPK) {
        this.cloudFrontPK = cloudFrontPK;
    }

    public void setTimeTravelDefaultEnabled(boolean timeTravelDefaultEnabled) {
        this.timeTravelDefaultEnabled = timeTravelDefaultEnabled;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }
}
