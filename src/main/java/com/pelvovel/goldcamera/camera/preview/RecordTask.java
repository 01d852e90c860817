/*
 * Abstract recording job fed camera frames through onImageAvailable, with start, pause, resume and
 * a stop that hands a Long to its callback.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.media.Image;

import com.pelvovel.cameraplus.sdk.common.Callback;

public abstract class RecordTask {
    public abstract boolean isStopping();

    public abstract void onImageAvailable(Image image);

    public abstract void pause();

    public abstract void resume();

    public abstract void start();

    public abstract void stop(Callback<Long> callback);

}
