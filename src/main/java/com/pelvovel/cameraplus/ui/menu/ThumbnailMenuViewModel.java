/*
 * Builds the thumbnail menu's entry list from a FrameSheet and exposes that list, the selected
 * entry and a loading flag as LiveData. Posting a sheet through updateFrameSheet makes the
 * switchMap start loadItems on a single background thread. That thread posts a first list at once
 * and a final list when every thumbnail load or render has called back. AR items get their
 * thumbnails from the asset repository; other items are loaded as frames and rendered in portrait
 * to produce a thumbnail file. The fragment supplies the visible-header getter and reads the
 * header visibility listener set by the host.
 */
package com.pelvovel.cameraplus.ui.menu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.common.FrameSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbnailMenuViewModel extends ViewModel {
    private FrameLoader frameLoader;
    private FrameRenderer frameRenderer;
    private ARAssetRepository arAssetRepository;
    private TimeController timeController;
    private MutableLiveData<FrameSheet> frameSheet;
    /**
     * Recomputed for each sheet; each new sheet swaps in the LiveData created by loadItemsAsync.
     */
    private LiveData<List<ThumbnailMenuItem>> items;
    private MutableLiveData<ThumbnailMenuItem> selectedThumbnail;
    private MutableLiveData<Boolean> showLoadingIndicator;
    /**
     * Single thread, so loadItems calls for successive sheets run one after another.
     */
    private Executor executor;
    private VisibleItemsGetter visibleItemsGetter;
    private Listener<ThumbnailMenuItem> headerVisibleListener;

    public ThumbnailMenuViewModel() {
        this(
                CameraPlusUI.getPlatform().getFrameLoader(),
                CameraPlusUI.getPlatform().getFrameRenderer(),
                CameraPlusUI.getPlatform().getARAssetRepository(),
                CameraPlusUI.getPlatform().getTimeController()
        );
    }

    public ThumbnailMenuViewModel(FrameLoader frameLoader,
                                  FrameRenderer frameRenderer,
                                  ARAssetRepository arAssetRepository,
                                  TimeController timeController) {
        this.frameLoader = frameLoader;
        this.frameRenderer = frameRenderer;
        this.arAssetRepository = arAssetRepository;
        this.timeController = timeController;
        this.frameSheet = new MutableLiveData<>();
        // switchMap starts a load only while items has an active observer, and it stops forwarding
        // an earlier sheet's results once a newer sheet arrives.
        this.items = Transformations.switchMap(frameSheet, this::loadItemsAsync);
        this.selectedThumbnail = new MutableLiveData<>();
        executor = Executors.newSingleThreadExecutor();
        this.showLoadingIndicator = new MutableLiveData<>();
        this.showLoadingIndicator.setValue(false);
    }

    /**
     * Called once for each finished load, plus once by loadItems itself; only the call that brings
     * the count to zero posts. The final list keeps headers and the items that got a thumbnail
     * file, so items whose load or render failed are dropped.
     */
    private void onLoadCompleted(List<ThumbnailMenuItem> list, AtomicInteger remainingCount, MutableLiveData<List<ThumbnailMenuItem>> items) {
        if (remainingCount.decrementAndGet() == 0) {
            List<ThumbnailMenuItem> render_complete_list = new ArrayList<>(list.size());
            for (ThumbnailMenuItem item : list) {
                if (item.isHeader() || item.getThumbnailFile() != null) {
                    render_complete_list.add(item);
                }
            }
            items.postValue(render_complete_list);
        }
    }

    private void loadItems(FrameSheet frameSheet, MutableLiveData<List<ThumbnailMenuItem>> items) {
        List<ThumbnailMenuItem> remainingItemList = new ArrayList<>();
        // The sheet's own location wins; without a sheet or a location, the time controller's
        // current location is used.
        SpaceTimeLocation location = frameSheet != null && frameSheet.getSpaceTimeLocation() != null ? frameSheet.getSpaceTimeLocation() : timeController.getCurrentSpaceTimeLocation();
        // Starts at 1 so callbacks that finish during the loop cannot reach zero early; the
        // onLoadCompleted call after the loop removes that extra count. For a sheet with groups of
        // 2 and 3 items, the count becomes 6 and reaches zero after the five callbacks and the
        // final call.
        AtomicInteger remainingCount = new AtomicInteger(1);
        if (frameSheet != null) {
            for (FrameGroup group : frameSheet.getGroups()) {
                ThumbnailMenuItem groupItem = new ThumbnailMenuItem(group);
                remainingItemList.add(groupItem);
                remainingCount.addAndGet(group.getFrameItems().size());
                for (FrameItem frameItem : group.getFrameItems()) {
                    if (frameItem.getContentType() == ContentType.DEEP_AR) {
                        ThumbnailMenuItem arItem = new ThumbnailMenuItem(frameItem);
                        remainingItemList.add(arItem);
                        arAssetRepository.loadThumbnail(frameItem.getFrameInfo(),
                                resource -> onThumbnailResourceLoaded(arItem, remainingItemList, remainingCount, items, resource));
                    } else {
                        ThumbnailMenuItem videoItem = new ThumbnailMenuItem(frameItem);
                        remainingItemList.add(videoItem);
                        frameLoader.loadFrame(frameItem.getFrameInfo(),
                                location,
                                frame -> onFrameLoaded(videoItem, remainingItemList, remainingCount, items, frame));
                    }
                }
            }
        }
        // The first list is posted before any thumbnails exist, so the grid shows entries with
        // spinners while the loads run.
        items.postValue(remainingItemList);

        // With no sheet, the count stays at 1, and only the empty list posted above is delivered.
        if (frameSheet != null) {
            onLoadCompleted(remainingItemList, remainingCount, items);
        }
    }

    /**
     * Appends the class name to the caller's key, so "a" becomes
     * "acom.pelvovel.cameraplus.ui.menu.ThumbnailMenuViewModel", which makes the key specific to
     * this view model class.
     */
    public static String generateKey(String key) {
        return key + ThumbnailMenuViewModel.class.getCanonicalName();
    }

    private void onThumbnailResourceLoaded(ThumbnailMenuItem item,
                                           List<ThumbnailMenuItem> remainingItems,
                                           AtomicInteger remainingCount,
                                           MutableLiveData<List<ThumbnailMenuItem>> items,
                                           Resource<File> resource) {
        // A failed resource leaves the file null, which keeps the item out of the final list, but
        // it still counts as finished.
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            item.setThumbnailFile(resource.getData());
        }
        onLoadCompleted(remainingItems, remainingCount, items);
    }

    private void onThumbnailRendered(ThumbnailMenuItem item,
                                     List<ThumbnailMenuItem> remainingItems,
                                     AtomicInteger remainingCount,
                                     MutableLiveData<List<ThumbnailMenuItem>> items,
                                     FrameRenderResult result) {
        if (result.isSuccess()) {
            item.setThumbnailFile(new File(result.getThumbnailPath()));
        }
        onLoadCompleted(remainingItems, remainingCount, items);
    }

    private void onFrameLoaded(ThumbnailMenuItem item,
                               List<ThumbnailMenuItem> remainingItems,
                               AtomicInteger remainingCount,
                               MutableLiveData<List<ThumbnailMenuItem>> items,
                               Frame frame) {
        if (frame != null) {
            // Renders in portrait; the result callback counts the item as finished whether or not
            // rendering succeeded.
            frameRenderer.add(new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, true, true, result -> {
                onThumbnailRendered(item, remainingItems, remainingCount, items, result);
            }));
        } else {
            // A missing frame still counts as finished, so the final list is posted even when
            // loads fail.
            onLoadCompleted(remainingItems, remainingCount, items);
        }
    }

    private LiveData<List<ThumbnailMenuItem>> loadItemsAsync(FrameSheet frameSheet) {
        MutableLiveData<List<ThumbnailMenuItem>> items = new MutableLiveData<>();
        // Returns the LiveData at once; loadItems fills it later from the executor thread.
        executor.execute(() -> loadItems(frameSheet, items));
        return items;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The field's type is Executor, so shutdown can be called only after this check; it stops
        // the thread when the view model is discarded.
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    public FrameSheet getFrameSheet() {
        return this.frameSheet.getValue();
    }

    public Listener<ThumbnailMenuItem> getHeaderVisibleListener() {
        return headerVisibleListener;
    }

    public LiveData<List<ThumbnailMenuItem>> getItems() {
        return items;
    }

    public LiveData<ThumbnailMenuItem> getSelectedThumbnail() {
        return selectedThumbnail;
    }

    public List<ThumbnailMenuItem> getVisibleHeaderItems() {
        // Null until the fragment registers its getter.
        return visibleItemsGetter != null ? visibleItemsGetter.get() : null;
    }

    void selectItem(ThumbnailMenuItem item) {
        // setValue requires the main thread; the fragment calls this from a tap handler.
        selectedThumbnail.setValue(item);
    }

    public void setHeaderVisibleListener(Listener<ThumbnailMenuItem> headerVisibleListener) {
        this.headerVisibleListener = headerVisibleListener;
    }

    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        // postValue allows calls from any thread.
        this.showLoadingIndicator.postValue(showLoadingIndicator);
    }

    public void setVisibleItemsGetter(VisibleItemsGetter getter) {
        visibleItemsGetter = getter;
    }

    public LiveData<Boolean> shouldShowLoadingIndicator() {
        return showLoadingIndicator;
    }

    public void updateFrameSheet(FrameSheet frameSheet) {
        // Posted, so the load starts on the main thread after this returns, and of several quick
        // posts only the last is applied.
        this.frameSheet.postValue(frameSheet);
    }

    @FunctionalInterface
    interface VisibleItemsGetter {
        List<ThumbnailMenuItem> get();
    }
}
