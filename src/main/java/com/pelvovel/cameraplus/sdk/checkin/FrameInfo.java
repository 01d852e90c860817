package com.pelvovel.cameraplus.sdk.checkin;

/**
 * Immutable metadata of one frame, as listed by a check-in or a search. The directory name is the
 * blob folder of the frame's storage objects ("BLOBS/<directoryName>/<id>_...").
 */
public class FrameInfo {
    private int id;
    private int campaignId;
    private int retailerId;
    private String hint;
    private String name;
    private String campaignName;
    private String venueId;
    private ContentType contentType;
    private boolean movable;
    private long lastModified;
    private String directoryName;

    public FrameInfo(int id, int campaignId, int retailerId, String hint, String name,
                     String campaignName, String venueId, ContentType contentType, boolean movable,
                     long lastModified, String directoryName) {
        this.id = id;
        this.campaignId = campaignId;
        this.retailerId = retailerId;
        this.hint = hint;
        this.name = name;
        this.campaignName = campaignName;
        this.venueId = venueId;
        this.contentType = contentType;
        this.movable = movable;
        this.lastModified = lastModified;
        this.directoryName = directoryName;
    }

    public int getId() {
        return id;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public int getRetailerId() {
        return retailerId;
    }

    public String getHint() {
        return hint;
    }

    public String getName() {
        return name;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Whether the user may drag, pinch and turn the frame's sticker.
     */
    public boolean isMovable() {
        return movable;
    }

    /**
     * When the server last changed the frame, in epoch milliseconds; 0 when unknown.
     */
    public long getLastModified() {
        return lastModified;
    }

    public String getDirectoryName() {
        return directoryName;
    }
}
