package com.pelvovel.cameraplus.sdk.render;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

/**
 * A request to render a frame for one screen orientation. The result reaches the callback, if
 * any, on the thread that delivers it, and is also posted to getResult().
 */
public class FrameRenderTask {
    private final Frame frame;
    private final ScreenOrientation orientation;
    private final boolean highPriority;
    private final boolean generateThumbnail;
    private final boolean landscapePhoto;
    private final Callback<FrameRenderResult> callback;
    private final MutableLiveData<FrameRenderResult> result;

    public FrameRenderTask(Frame frame, ScreenOrientation orientation, boolean highPriority,
                           boolean generateThumbnail, Callback<FrameRenderResult> callback) {
        this(frame, orientation, highPriority, generateThumbnail, false, callback);
    }

    /**
     * landscapePhoto asks for the render that sits inside a landscape photo shown upright: the
     * frame is turned and shrunk (see FilterRenderUtils.renderIntoOrientation) and cached apart.
     */
    public FrameRenderTask(Frame frame, ScreenOrientation orientation, boolean highPriority,
                           boolean generateThumbnail, boolean landscapePhoto,
                           Callback<FrameRenderResult> callback) {
        this.frame = frame;
        this.orientation = orientation;
        this.highPriority = highPriority;
        this.generateThumbnail = generateThumbnail;
        this.landscapePhoto = landscapePhoto;
        this.callback = callback;
        result = new MutableLiveData<>();
    }

    public void deliverResult(FrameRenderResult renderResult) {
        if (callback != null) {
            callback.onComplete(renderResult);
        }
        result.postValue(renderResult);
    }

    public Frame getFrame() {
        return frame;
    }

    public ScreenOrientation getOrientation() {
        return orientation;
    }

    public LiveData<FrameRenderResult> getResult() {
        return result;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    /**
     * Nothing cancels a task yet. FrameRenderTaskConsumer reports a task cancelled before it starts
     * to its listener, but delivers no result.
     */
    public boolean isCancelled() {
        return false;
    }

    public boolean isLandscapePhoto() {
        return landscapePhoto;
    }

    public boolean shouldGenerateThumbnail() {
        return generateThumbnail;
    }
}
