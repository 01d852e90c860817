package com.pelvovel.cameraplus.sdk.render;

import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

/**
 * What a FrameRenderTask produced: cached file paths of the rendered frame image (the "filter"),
 * the cropped sticker with its placement, and the thumbnail. A part the frame lacks, or that was
 * not asked for, stays null.
 */
public class FrameRenderResult {
    private final FrameRenderTask task;
    private final boolean success;
    private final String filterPath;
    private final String stickerPath;
    private final StickerRenderInfo stickerRenderInfo;
    private final String thumbnailPath;
    private final String error;

    public FrameRenderResult(FrameRenderTask task, boolean success, String filterPath,
                             String stickerPath, StickerRenderInfo stickerRenderInfo,
                             String thumbnailPath, String error) {
        this.task = task;
        this.success = success;
        this.filterPath = filterPath;
        this.stickerPath = stickerPath;
        this.stickerRenderInfo = stickerRenderInfo;
        this.thumbnailPath = thumbnailPath;
        this.error = error;
    }

    public FrameRenderTask getTask() {
        return task;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFilterPath() {
        return filterPath;
    }

    public String getStickerPath() {
        return stickerPath;
    }

    public StickerRenderInfo getStickerRenderInfo() {
        return stickerRenderInfo;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getError() {
        return error;
    }
}
