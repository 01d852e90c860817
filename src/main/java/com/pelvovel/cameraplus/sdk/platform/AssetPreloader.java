/*
 * Walks a check-in's frames one at a time on a single background thread: first the global frame
 * list, then each point of interest's frame list. DEEP_AR frames get their scene loaded; other
 * frames are loaded and then pre-rendered in portrait. Each finished load or render calls
 * scheduleNext, which queues preloadNext again, and chainActive keeps start and resume from
 * opening a second chain while one is pending. It also adds up the running time from the first
 * start until the check-in's location is first seen as set, leaving out paused spans.
 */
package com.pelvovel.cameraplus.sdk.platform;

import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Preloads and pre-renders frame assets in the background.
 */
public class AssetPreloader {

    private final EventReporter eventReporter;
    private final ARAssetRepository arAssetRepository;
    private final FrameLoader frameLoader;
    private final FrameRenderer frameRenderer;
    /**
     * Single thread, so queued preloadNext steps run one after another.
     */
    private Executor executor;
    /**
     * Zero means the location timer was never started; start sets it once, and resume moves it
     * forward.
     */
    private long startMillis;
    /**
     * Running time summed over pause and resume until the location is set, after which it stops
     * growing.
     */
    private long elapsedMillis;
    private boolean running;
    private boolean locationSet;
    /**
     * True while a preloadNext step is queued or a load it started has not called back yet.
     */
    private boolean chainActive;
    private Checkin checkin;
    /**
     * Cursor into the global frame list; the POI cursors below are used only once this reaches its
     * end.
     */
    private int frameIndex;
    private int poiIndex;
    private int frameInfoIndex;

    AssetPreloader(FrameLoader frameLoader,
                   FrameRenderer frameRenderer,
                   ARAssetRepository arAssetRepository,
                   EventReporter eventReporter) {
        this.frameLoader = frameLoader;
        this.frameRenderer = frameRenderer;
        this.arAssetRepository = arAssetRepository;
        this.eventReporter = eventReporter;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Success or failure, the chain continues; failures are only logged.
     */
    private void onSceneLoaded(int frameId, String frameName, Resource resource) {
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            Timber.d("Preloading ar assets success for frame {%d, %s}", frameId, frameName);
        } else {
            Timber.d("Preloading error for ar frame {%d, %s} %s", frameId, frameName, resource.getMessage());
        }
        scheduleNext();
    }

    private void onFramePrerendered(int frameId, String frameName, FrameRenderResult frameRenderResult) {
        if (frameRenderResult.isSuccess()) {
            Timber.d("Prerendering assets success for frame {%d, %s}", frameId, frameName);
        } else {
            Timber.d("Prerendering error for frame {%d, %s}", frameId, frameName);
        }
        scheduleNext();
    }

    /**
     * A null frame means loading failed. On success the next step is queued only from the render
     * callback, so a render never overlaps the next load.
     */
    private void onFrameLoaded(int frameId, String frameName, Frame frame) {
        if (frame != null) {
            Timber.d("Preloading assets success for frame {%d, %s}", frameId, frameName);
            // Pre-render the frame
            frameRenderer.add(new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, false, true,
                                                  frameRenderResult -> onFramePrerendered(frameId, frameName, frameRenderResult)));
        } else {
            Timber.e("Preloading error for frame {%d, %s}", frameId, frameName);
            scheduleNext();
        }
    }

    /**
     * Example: two global frames and one POI with one frame give steps g0, g1, poi0/f0; then
     * frameInfoIndex 1 equals the size, poiIndex becomes 1 and the chain reschedules; the next
     * step finds no POI left, so frame stays null and the chain ends.
     */
    private synchronized void preloadNext() {
        // Cleared here and set again by any path that continues the chain
        chainActive = false;
        FrameInfo frame = null;
        // Get the next frame to load from the global list, if any
        if (frameIndex < checkin.getGlobalFrameInfoList().size()) {
            frame = checkin.getGlobalFrameInfoList().get(frameIndex);
            frameIndex++;
        } else {
            // Get the next frame to load from the POI list, if any
            if (poiIndex < checkin.getPois().size()) {
                PointOfInterest poi = checkin.getPois().get(poiIndex);
                if (frameInfoIndex < poi.getFrameInfoList().size()) {
                    frame = poi.getFrameInfoList().get(frameInfoIndex);
                    frameInfoIndex++;
                } else {
                    // End of the POI frame list
                    poiIndex++;
                    frameInfoIndex = 0;
                    // This keeps chainActive set even though this step loads nothing.
                    scheduleNext();
                }
            }
        }
        if (frame != null) {
            chainActive = true;
            int frameId = frame.getId();
            String frameName = frame.getName();
            Timber.d("Preloading frame {%d, %s}", frameId, frameName);
            if (frame.getContentType() == ContentType.DEEP_AR) {
                arAssetRepository.loadScene(frame, false,
                                            resource -> onSceneLoaded(frameId, frameName, resource));
            } else {
                frameLoader.loadFrame(frame, loadedFrame ->
                        onFrameLoaded(frameId, frameName, loadedFrame));
            }
        } else if (!locationSet) {
            // Record the time until the location is set for the first time
            if (checkin != null && checkin.getGeoLocation() != null && checkin.getGeoLocation().isLocationSet()) {
                locationSet = true;
                elapsedMillis += System.currentTimeMillis() - startMillis;
            }
        }
    }

    /**
     * When paused or without a check-in the chain ends and chainActive is cleared, so a later
     * start or resume restarts it.
     */
    private synchronized void scheduleNext() {
        if (running && checkin != null) {
            chainActive = true;
            executor.execute(this::preloadNext);
        } else {
            chainActive = false;
        }
    }

    /**
     * An in-flight load is not cancelled; its callback calls scheduleNext, which then ends the
     * chain.
     */
    synchronized void pause() {
        // Counts time only if the timer was ever started, is running and the location is not set yet.
        if (running && !locationSet && startMillis > 0L) {
            elapsedMillis += System.currentTimeMillis() - startMillis;
        }
        running = false;
    }

    /**
     * running starts false and start does not set it, so nothing preloads until resume is called.
     * Moving startMillis forward leaves the paused span out of elapsedMillis.
     */
    synchronized void resume() {
        if (startMillis > 0L) {
            // Resume the location timer
            startMillis = System.currentTimeMillis();
        }
        running = true;
        if (!chainActive) {
            scheduleNext();
        }
    }

    /**
     * If a step is already pending it continues with the new check-in and the reset cursors rather
     * than queueing another.
     */
    synchronized void start(Checkin checkin) {
        frameIndex = 0;
        poiIndex = 0;
        frameInfoIndex = 0;
        this.checkin = checkin;
        if (startMillis == 0L) {
            // Start location timer (if not already started)
            startMillis = System.currentTimeMillis();
        }
        if (!chainActive) {
            scheduleNext();
        }
    }

}
