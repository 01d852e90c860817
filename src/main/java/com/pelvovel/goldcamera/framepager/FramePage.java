package com.pelvovel.goldcamera.framepager;

import com.pelvovel.cameraplus.sdk.frame.Frame;

/**
 * One page of a frame pager. EMPTY, AR and MENU pages may carry no frame.
 */
public class FramePage {

    public enum FrameType { EMPTY, IMAGE, STICKER, AR, MENU }

    private final Frame frame;
    private final FrameType frameType;

    public FramePage(Frame frame, FrameType frameType) {
        this.frame = frame;
        this.frameType = frameType;
    }

    public Frame getFrame() {
        return frame;
    }

    public FrameType getFrameType() {
        return frameType;
    }
}
