/*
 * Loads the frames of a point of interest, makes sure each has rendered images, and publishes a
 * growing, index-sorted list of frame pages through LiveData. loadFramePages starts one frame load
 * per frame info and gives each load the same per-call state: parallel sorted lists, a completion
 * counter, an emitted flag and the start time. Each loaded frame runs a FrameRenderJob, which
 * finds cached images or queues render tasks, and its result reaches onFrameRendered. That method
 * inserts the page by index and posts a throttled copy. On the last completion it posts the final
 * list and, if this point of interest is still the latest, sets pagesProcessed.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FramePageLoader {

  /**
   * 기본 프레임은 3가지 방향 중 캐시에 없는 이미지를 모두 렌더링 요청하고, 현재 orientation을 우선 처리한다.
   * 현재 orientation의 결과만 리스너에 전달한다.
   * 스티커 프레임은 현재 orientation에 대해서만 캐시를 확인하고 렌더링한다.
   */
  private class FrameRenderJob {

    private Resource.Listener<FrameRenderResult> listener;

    private ScreenOrientation orientation;

    private Frame frame;

    private boolean forceRender;

    public FrameRenderJob(Frame frame, ScreenOrientation orientation,
        boolean forceRender, Resource.Listener<FrameRenderResult> listener) {
      this.frame = frame;
      this.listener = listener;
      this.orientation = orientation;
      this.forceRender = forceRender;
    }

    /**
     * Reports a cache hit as success with no data, and only when the hit is for the job's
     * orientation.
     */
    private void notifyIfOrientationMatches(ScreenOrientation renderedOrientation) {
      if (this.orientation == renderedOrientation) {
        listener.onUpdate(Resource.createSuccess(null, "200"));
      }
    }

    private void onRenderResult(FrameRenderResult task) {
      if (task.isSuccess()) {
        // Results for the other orientations are not passed on, so each job reports only its own
        // orientation.
        if (task.getTask().getOrientation() == orientation) {
          listener.onUpdate(Resource.createSuccess(task, "200"));
        }
      } else {
        if (task.getTask().getOrientation() == orientation) {
          // Failures carry the render error and an empty message; onFrameRendered counts them as
          // complete without adding a page.
          listener.onUpdate(Resource.createError("", task.getError(), null));
        }
      }
    }

    private void requestDefaultRender() {
      String filePathPort = frameCacheRepository.getRenderedImageCachePath(frame, ScreenOrientation.PORTRAIT, forceRender);
      String filePathLand = frameCacheRepository.getRenderedImageCachePath(frame, ScreenOrientation.LANDSCAPE, forceRender);
      String filePathReverseLand = frameCacheRepository
          .getRenderedImageCachePath(frame, ScreenOrientation.REVERSE_LANDSCAPE, forceRender);

      // Each orientation is checked on its own: a missing image queues a task whose third argument
      // is true only for the job's orientation, and a cached one is reported at once if it is the
      // job's orientation. Example: a LANDSCAPE job with only PORTRAIT cached queues LANDSCAPE
      // (true) and REVERSE_LANDSCAPE (false), and reports nothing for the PORTRAIT hit.
      if (filePathPort == null) {
        frameRenderer.add(
            new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, orientation == ScreenOrientation.PORTRAIT,
                false, forceRender, this::onRenderResult));
      } else {
        notifyIfOrientationMatches(ScreenOrientation.PORTRAIT);
      }

      if (filePathLand == null) {
        frameRenderer.add(
            new FrameRenderTask(frame, ScreenOrientation.LANDSCAPE, orientation == ScreenOrientation.LANDSCAPE,
                false, forceRender, this::onRenderResult));
      } else {
        notifyIfOrientationMatches(ScreenOrientation.LANDSCAPE);
      }

      if (filePathReverseLand == null) {
        frameRenderer.add(
            new FrameRenderTask(frame, ScreenOrientation.REVERSE_LANDSCAPE, orientation == ScreenOrientation.REVERSE_LANDSCAPE,
                false, forceRender, this::onRenderResult));
      } else {
        notifyIfOrientationMatches(ScreenOrientation.REVERSE_LANDSCAPE);
      }
    }

    private void requestStickerRender() {
      String renderedImagePath = frameCacheRepository.getRenderedImageCachePath(frame, orientation, forceRender);
      String stickerPath = stickerCacheRepository.getStickerCachePath(frame);
      StickerRenderInfo renderInfo = stickerCacheRepository.getStickerRenderInfo(frame);

      // The cache counts as valid when the sticker file and its render info both exist, and either
      // the rendered background exists or the frame has no image file; otherwise only the job's
      // orientation is rendered.
      if ((renderedImagePath != null || frame.getImageFile() == null) && stickerPath != null && renderInfo != null) {
        // 스티커 캐시가 유효함
        notifyIfOrientationMatches(orientation);
      } else {
        frameRenderer.add(
            new FrameRenderTask(frame, orientation, true, false,
                forceRender, this::onRenderResult));
      }
    }

    public void start() {
      if (frame.getFrameInfo().getContentType() == ContentType.DEFAULT) {
        requestDefaultRender();
      } else {
        requestStickerRender();
      }
    }

  }

  /**
   * Set to false when a load starts, and to true when the most recent load has accounted for every
   * frame.
   */
  private MutableLiveData<Boolean> pagesProcessed;

  private FrameLoader frameLoader;

  private FrameCacheRepository frameCacheRepository;

  private StickerCacheRepository stickerCacheRepository;

  private FrameRenderer frameRenderer;

  /**
   * The point of interest of the latest loadFramePages call; completions of older loads compare
   * against it and leave pagesProcessed alone.
   */
  private PointOfInterest pointOfInterest;

  public FramePageLoader(FrameLoader frameLoader, FrameCacheRepository frameCacheRepository,
      StickerCacheRepository stickerCacheRepository, FrameRenderer frameRenderer) {

    this.frameLoader = frameLoader;
    this.frameCacheRepository = frameCacheRepository;
    this.stickerCacheRepository = stickerCacheRepository;
    this.frameRenderer = frameRenderer;
    pagesProcessed = new MutableLiveData<>();
  }

  /**
   * Linear scan that returns the position of the first larger index, so equal values go after
   * existing ones. Example: indices [0, 2, 5] and new index 3 give position 2, leaving [0, 2, 3,
   * 5].
   */
  private int findInsertIndex(List<Integer> indices, int newIndex) {

    // Find the first value which is larger than
    // the index we are inserting
    for (int i = 0; i < indices.size(); i++) {
      if (newIndex < indices.get(i)) {
        return i;
      }
    }
    // Insert to last
    return indices.size();
  }

  /**
   * Keeps pageIndex and framePages parallel and sorted by frame index; the lock on the loader
   * keeps both inserts from interleaving with another insert or with the copy taken in
   * onFrameRendered.
   */
  private synchronized void insertSorted(
      List<Integer> pageIndex, FramePage framePage, int newIndex, List<FramePage> framePages) {

    int insertIndex = findInsertIndex(pageIndex, newIndex);
    pageIndex.add(insertIndex, newIndex);
    framePages.add(insertIndex, framePage);
  }

  private void onFrameLoaded(
      ScreenOrientation orientation, boolean forceRender, List<Integer> pageIndex,
      int index, List<FramePage> framePages, AtomicBoolean pageEmitted,
      long pageEmitInterval, MutableLiveData<List<FramePage>> liveData,
      AtomicInteger completes, PointOfInterest pointOfInterest, Frame frame) {

    // A null frame means the load failed; it still counts toward completion, so the final post
    // happens even when some frames are missing.
    if (frame != null) {
      FrameRenderJob renderJob = new FrameRenderJob(frame, orientation,
          forceRender, (task) -> onFrameRendered(frame, pageIndex, index,
          framePages, pageEmitted, pageEmitInterval, liveData, completes, pointOfInterest, task));

      renderJob.start();
    } else {
      if (completes.incrementAndGet() == pointOfInterest.getFrameInfoList().size()) {
        // A final post is needed only when nothing was emitted yet or the list is empty; once
        // emitting has started, every added page has already been posted.
        if (framePages.size() == 0 || !pageEmitted.get()) {
          liveData.postValue(framePages);
        }
        // Identity comparison: an older load that finishes must not mark the newer one as
        // processed.
        if (pointOfInterest == this.pointOfInterest) {
          pagesProcessed.postValue(true);
        }
      }
      Timber.d("Failed to load frame %d", pointOfInterest.getFrameInfoList().get(index).getId());
    }
  }

  private void onFrameRendered(Frame frame, List<Integer> pageIndex, int index,
      List<FramePage> framePages, AtomicBoolean pageEmitted, long pageEmitInterval,
      MutableLiveData<List<FramePage>> liveData, AtomicInteger completes,
      PointOfInterest pointOfInterest, Resource<FrameRenderResult> task) {

    if (task.getStatus() == Resource.Status.SUCCESS) {
      FramePage framePage;

      // For STICKER frames the sticker info comes from the render result, or from the sticker
      // cache on a cache hit, which reports no data.
      if (frame.getFrameInfo().getContentType() == ContentType.STICKER) {
        framePage = new StickerFramePage(frame, task.getData() != null
            ? task.getData().getStickerRenderInfo() : stickerCacheRepository.getStickerRenderInfo(frame));
      } else {
        framePage = new FramePage(frame, FramePage.FrameType.IMAGE);
      }

      insertSorted(pageIndex, framePage, index, framePages);

      // Posting starts with the first page (index 0), or once more than 1000 ms have passed since
      // loadFramePages began; after that, every rendered page posts. Example: frame 4 rendered 300
      // ms after the start, with nothing emitted, is only inserted, and frame 0 arriving later
      // posts both.
      if (pageEmitted.get() || index == 0
          || System.currentTimeMillis() - pageEmitInterval > 1000) {
        pageEmitted.set(true);
        synchronized (this) {
          // Posts a copy so later inserts do not change a list an observer already holds; the lock
          // keeps insertSorted out while copying.
          liveData.postValue(new ArrayList<>(framePages));
        }
      }

      if (completes.incrementAndGet() == pointOfInterest.getFrameInfoList().size()) {
        if (framePages.size() == 0 || !pageEmitted.get()) {
          liveData.postValue(framePages);
        }
        if (pointOfInterest == this.pointOfInterest) {
          pagesProcessed.postValue(true);
        }
      }
    } else {
      // Render failures add no page but still count toward completion.
      if (completes.incrementAndGet() == pointOfInterest.getFrameInfoList().size()) {
        if (framePages.size() == 0 || !pageEmitted.get()) {
          liveData.postValue(framePages);
        }
        if (pointOfInterest == this.pointOfInterest) {
          pagesProcessed.postValue(true);
        }
      }
      Timber.d("Failed to render frame %d", pointOfInterest.getFrameInfoList().get(index).getId());
    }
  }

  public LiveData<Boolean> areAllPagesProcessed() {
    return pagesProcessed;
  }

  /**
   * Public entry to onFrameLoaded, using the per-load state built by loadFramePages.
   */
  public void handleFrameLoaded(ScreenOrientation orientation, boolean forceRender, List<Integer> pageIndex, int index,
      List<FramePage> framePages, AtomicBoolean pageEmitted, long pageEmitInterval,
      MutableLiveData<List<FramePage>> liveData, AtomicInteger completes, PointOfInterest pointOfInterest,
      Frame frame) {
    onFrameLoaded(orientation, forceRender, pageIndex, index, framePages, pageEmitted, pageEmitInterval, liveData,
        completes, pointOfInterest, frame);
  }

  public LiveData<List<FramePage>> loadFramePages(PointOfInterest pointOfInterest,
      ScreenOrientation orientation, SpaceTimeLocation spaceTimeLocation, boolean forceRender) {

    this.pointOfInterest = pointOfInterest;
    // postValue delivers the flag to observers later on the main thread, not at once.
    pagesProcessed.postValue(false);

    MutableLiveData<List<FramePage>> liveData = new MutableLiveData<>();

    // The state is new for each call, so late callbacks from an older load touch only that load's
    // lists and LiveData.
    List<Integer> pageIndex = new ArrayList<>(pointOfInterest.getFrameInfoList().size());
    List<FramePage> framePages = new ArrayList<>(pointOfInterest.getFrameInfoList().size());
    AtomicInteger completes = new AtomicInteger();
    AtomicBoolean pageEmitted = new AtomicBoolean();
    // The load's start time, used for the 1000 ms emit threshold rather than as the time of the
    // last emission.
    long pageEmitInterval = System.currentTimeMillis();

    // With an empty frame list no callback runs, so the empty list and the processed flag are
    // posted after the loop.
    for (int index = 0; index < pointOfInterest.getFrameInfoList().size(); ++index) {

      // Each callback carries its frame's position, so pages end up in index order whatever order
      // the loads finish in.
      FramePageLoadCallback callback = new FramePageLoadCallback(
          this, orientation, forceRender,
          pageIndex, index, framePages, pageEmitted,
          pageEmitInterval, liveData, completes, pointOfInterest);

      frameLoader.loadFrame(pointOfInterest.getFrameInfoList().get(index),
          spaceTimeLocation, callback);
    }

    if (pointOfInterest.getFrameInfoList().isEmpty()) {
      liveData.postValue(framePages);
      pagesProcessed.postValue(true);
    }

    return liveData;
  }

}
