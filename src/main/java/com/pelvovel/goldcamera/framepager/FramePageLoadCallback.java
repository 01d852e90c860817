/*
 * Carries every argument of one frame load across an asynchronous Callback. The loader stores them
 * in an instance, and when the load completes, onComplete hands them back unchanged to
 * FramePageLoader.handleFrameLoaded together with the loaded Frame. The fields are final and
 * passed through as they are, so the shared list, LiveData and atomic counters the loader hands in
 * are the same objects it receives back.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class FramePageLoadCallback implements Callback {

    public final FramePageLoader loader;
    public final boolean refresh;
    public final List frameList;
    public final ScreenOrientation orientation;
    public final int position;
    public final List pageList;
    public final MutableLiveData resultData;
    public final long startTime;
    public final AtomicInteger pendingCount;
    public final PointOfInterest poi;
    public final AtomicBoolean allProcessed;

    public FramePageLoadCallback(FramePageLoader loader, ScreenOrientation orientation, boolean refresh, List frameList, int position, List pageList, AtomicBoolean allProcessed, long startTime, MutableLiveData resultData, AtomicInteger pendingCount, PointOfInterest poi) {
        this.loader = loader;
        this.orientation = orientation;
        this.refresh = refresh;
        this.frameList = frameList;
        this.position = position;
        this.pageList = pageList;
        this.allProcessed = allProcessed;
        this.startTime = startTime;
        this.resultData = resultData;
        this.pendingCount = pendingCount;
        this.poi = poi;
    }

    @Override
    public final void onComplete(Object obj) {
        this.loader.handleFrameLoaded(this.orientation, this.refresh, this.frameList, this.position, this.pageList, this.allProcessed, this.startTime, this.resultData, this.pendingCount, this.poi, (Frame) obj);
    }
}
