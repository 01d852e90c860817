/*
 * Holds overlay state shared across an activity. Each frame request is turned by switchMap into an
 * Overlay that is loaded and rendered asynchronously. Plain LiveData fields carry the text UI
 * mode, the free-form text layer, movement, AR mode and clear signals to observers such as
 * OverlayFragment. Most setters use postValue, so they can be called from any thread and their
 * values reach observers later on the main thread.
 */
package com.pelvovel.cameraplus.ui.overlay;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextUIMode;

public class OverlayViewModel extends ViewModel {

  /**
   * Bundles the frame item, orientation and crop flag for one load; the two-argument constructor
   * passes false for the flag, and noCrop is stored as keepAspectRatio.
   */
  private static class FrameRequest {
    private FrameItem frameItem;
    private ScreenOrientation orientation;
    private boolean keepAspectRatio;

    private FrameRequest(FrameItem frameItem, ScreenOrientation orientation) {
      this(frameItem, orientation, false);
    }

    private FrameRequest(FrameItem frameItem, ScreenOrientation orientation, boolean noCrop) {
      this.frameItem = frameItem;
      this.orientation = orientation;
      this.keepAspectRatio = noCrop;
    }
  }

  private MutableLiveData<Boolean> arMode;
  private MutableLiveData<TextLayer> freeFormTextLayer;
  private MutableLiveData<FrameRequest> frameRequest;
  private MutableLiveData<Boolean> movementEnabled;
  private MutableLiveData<Boolean> overlayClear;
  private LiveData<Overlay> overlayData;
  private FrameLoader frameLoader;
  private FrameRenderer frameRenderer;
  /**
   * A plain field rather than LiveData: it is read on demand through isStickerSelected and
   * notifies no observers.
   */
  private boolean stickerSelected;
  private MutableLiveData<FreeFormTextUIMode> showFreeFormTextUI;
  private MutableLiveData<Boolean> selectionClear;

  public OverlayViewModel() {
    this(CameraPlusUI.getPlatform().getFrameLoader(), CameraPlusUI.getPlatform().getFrameRenderer());
  }

  public OverlayViewModel(FrameLoader frameLoader, FrameRenderer frameRenderer) {
    this.frameLoader = frameLoader;
    this.frameRenderer = frameRenderer;
    this.frameRequest = new MutableLiveData<>();
    // Each posted request builds a new LiveData through loadOverlay; switchMap then stops
    // observing the previous one, so a load that finishes for an older request is not delivered.
    this.overlayData = Transformations.switchMap(this.frameRequest, (request) -> loadOverlay(request));
    this.movementEnabled = new MutableLiveData<>();
    // Starts true; the other LiveData fields hold no value until something is posted.
    this.movementEnabled.setValue(true);
    this.showFreeFormTextUI = new MutableLiveData<>();
    this.freeFormTextLayer = new MutableLiveData<>();
    this.arMode = new MutableLiveData<>();
    this.selectionClear = new MutableLiveData<>();
    this.overlayClear = new MutableLiveData<>();
  }

  /**
   * A null frame yields a null overlay. Otherwise a render task is queued, and its callback posts
   * an Overlay pairing the frame item with the result. A null render result posts nothing, so
   * observers get no update.
   */
  private void renderFrame(MutableLiveData<Overlay> overlayMutableLiveData, FrameRequest request, Frame frame) {
    if (frame == null) {
      overlayMutableLiveData.postValue(null);
    } else {
      frameRenderer.add(
          new FrameRenderTask(
              frame,
              request.orientation,
              true,
              false,
              request.keepAspectRatio,
              (result) -> {
                if (result != null) {
                  Overlay overlay = new Overlay(request.frameItem, result);
                  overlayMutableLiveData.postValue(overlay);
                }
              }
          )
      );
    }
  }

  private LiveData<Overlay> loadOverlay(FrameRequest request) {
    MutableLiveData<Overlay> overlayMutableLiveData = new MutableLiveData<>();
    // Null items and DEEP_AR content are not loaded as overlays; they produce null, which clears
    // the overlay display.
    if (request.frameItem != null && request.frameItem.getContentType() != ContentType.DEEP_AR) {
      frameLoader.loadFrame(
          request.frameItem.getFrameInfo(),
          request.frameItem.getSpaceTimeLocation(),
          (frame) -> {
            renderFrame(overlayMutableLiveData, request, frame);
          });
    } else {
      overlayMutableLiveData.postValue(null);
    }
    return overlayMutableLiveData;
  }

  public void clearOverlay() {
    // Both clear signals post true, the only value the fragment reacts to.
    overlayClear.postValue(true);
  }

  public void clearSelection() {
    selectionClear.postValue(true);
  }

  LiveData<Boolean> getOverlayClear() {
    return overlayClear;
  }

  LiveData<Boolean> getSelectionClear() {
    return selectionClear;
  }

  public LiveData<Boolean> getARMode() {
    return arMode;
  }

  public LiveData<TextLayer> getFreeFormTextLayerLiveData() {
    return freeFormTextLayer;
  }

  public LiveData<Boolean> getMovementEnabled() {
    return movementEnabled;
  }

  public LiveData<Overlay> getOverlay() {
    return overlayData;
  }

  public LiveData<FreeFormTextUIMode> getShowFreeFormTextUI() {
    return showFreeFormTextUI;
  }

  public boolean isStickerSelected() {
    return stickerSelected;
  }

  public void setARMode(boolean arMode) {
    // Uses setValue, unlike the other setters, so it must be called on the main thread.
    this.arMode.setValue(arMode);
  }

  public void setFrameItem(FrameItem frameItem, ScreenOrientation orientation) {
    // A null frame item here is how callers clear the overlay.
    frameRequest.postValue(new FrameRequest(frameItem, orientation));
  }

  public void setFrameItem(FrameItem frameItem, ScreenOrientation orientation, boolean noCrop) {
    frameRequest.postValue(new FrameRequest(frameItem, orientation, noCrop));
  }

  public void setFreeFormTextLayer(TextLayer layer) {
    freeFormTextLayer.postValue(layer);
  }

  public void setMovementEnabled(boolean enabled) {
    movementEnabled.postValue(enabled);
  }

  public void setShowFreeFormTextUI(FreeFormTextUIMode mode) {
    showFreeFormTextUI.postValue(mode);
  }

  public void setStickerSelected(boolean stickerSelected) {
    this.stickerSelected = stickerSelected;
  }
}
