/*
 * Holds the pager state that FramePagerFragment and other activity-scoped users share. Observable
 * values live in LiveData, while width, height, location, the sticker flag and the reset and
 * animation flags are plain fields read during or after an observer callback. Setters using
 * setValue notify main-thread observers before returning, which is why setOrientation and
 * setCurrentIndex store their plain fields first. The two setters using postValue may be called
 * from any thread and deliver later.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.util.List;

public class FramePagerViewModel extends ViewModel {

    private MutableLiveData<PointOfInterest> poiData = new MutableLiveData<>();
    private MutableLiveData<FramePage> currentPage = new MutableLiveData<>();
    private MutableLiveData<Integer> currentIndex = new MutableLiveData<>();
    private MutableLiveData<Integer> frameTopMargin = new MutableLiveData<>();
    private MutableLiveData<ScreenOrientation> orientation = new MutableLiveData<>();
    private MutableLiveData<List<FramePage>> pages = new MutableLiveData<>();
    private MutableLiveData<Boolean> allPagesProcessed = new MutableLiveData<>();

    private MutableLiveData<Boolean> menuVisible = new MutableLiveData<>();
    private MutableLiveData<Boolean> movementEnabled = new MutableLiveData<>();
    private boolean stickerSelected;
    private MutableLiveData<StickerFramePage> stickerMoved = new MutableLiveData<>();

    private int width;
    private int height;
    private boolean resetList;
    private SpaceTimeLocation spaceTimeLocation;
    private boolean animated;

    /**
     * Seeded so observers get a value at once: the fragment unboxes the movement flag and reads
     * the orientation without null checks.
     */
    public FramePagerViewModel() {
        orientation.setValue(ScreenOrientation.PORTRAIT);
        menuVisible.setValue(false);
        movementEnabled.setValue(true);
    }

    public LiveData<Boolean> areAllPagesProcessed() {
        return allPagesProcessed;
    }

    public LiveData<Integer> getCurrentIndex() {
        return currentIndex;
    }

    public LiveData<FramePage> getCurrentPage() {
        return currentPage;
    }

    public LiveData<Integer> getFrameTopMargin() {
        return frameTopMargin;
    }

    public int getHeight() {
        return height;
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    public LiveData<List<FramePage>> getPages() {
        return pages;
    }

    public LiveData<PointOfInterest> getPoi() {
        return poiData;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public LiveData<StickerFramePage> getStickerMoved() {
        return stickerMoved;
    }

    public int getWidth() {
        return width;
    }

    public boolean isAnimated() {
        return animated;
    }

    public LiveData<Boolean> isMenuVisible() {
        return menuVisible;
    }

    public LiveData<Boolean> isMovementEnabled() {
        return movementEnabled;
    }

    public boolean isResetList() {
        return resetList;
    }

    public boolean isStickerSelected() {
        return stickerSelected;
    }

    public void setAllPagesProcessed(boolean isProcessed) {
        allPagesProcessed.postValue(isProcessed);
    }

    /**
     * Scroll-driven updates use this overload; it clears animated so the index observer jumps
     * instead of smooth-scrolling.
     */
    public void setCurrentIndex(int index) {
        animated = false;
        currentIndex.setValue(index);
    }

    /**
     * The fragment's index observer reads animated during the synchronous setValue dispatch, so it
     * is stored first.
     */
    public void setCurrentIndex(int index, boolean animated) {
        this.animated = animated;
        currentIndex.setValue(index);
    }

    /**
     * Update the current page, determined by the scroll position
     */
    public void setCurrentPage(FramePage page) {
        currentPage.setValue(page);
    }

    public void setFrameTopMargin(int frameTopMargin) {
        this.frameTopMargin.setValue(frameTopMargin);
    }

    public void setMenuVisible(boolean isVisible) {
        menuVisible.setValue(isVisible);
    }

    public void setMovementEnabled(boolean isEnabled) {
        movementEnabled.postValue(isEnabled);
    }

    /**
     * Width and height are stored before the orientation is emitted because the fragment's
     * observer reads them while handling it.
     */
    public void setOrientation(ScreenOrientation orientation, int width, int height) {
        this.width = width;
        this.height = height;
        this.orientation.setValue(orientation);
    }

    public void setPages(List<FramePage> pages) {
        this.pages.setValue(pages);
    }

    /**
     * resetList becomes true for the first POI or one with a different id, telling the fragment to
     * replace the next page list instead of updating it incrementally; a POI with the same id
     * keeps the incremental path. It is set before setValue so the flag is in place when the new
     * page source starts.
     */
    public void setPoi(PointOfInterest poi) {
        PointOfInterest currentPoi = this.poiData.getValue();
        resetList = currentPoi == null || !StringUtils.equals(currentPoi.getId(), poi.getId());

        this.poiData.setValue(poi);
    }

    public void setResetList(boolean resetList) {
        this.resetList = resetList;
    }

    public void setSpaceTimeLocation(SpaceTimeLocation spaceTimeLocation) {
        this.spaceTimeLocation = spaceTimeLocation;
    }

    /**
     * Compares by reference, so only a different StickerFramePage instance, or a change to or from
     * null, notifies observers.
     */
    public void setStickerMoved(StickerFramePage stickerMoved) {
        if (this.stickerMoved.getValue() != stickerMoved) {
            this.stickerMoved.setValue(stickerMoved);
        }
    }

    /**
     * Not observable, so the fragment reapplies scrollability itself after each change.
     */
    public void setStickerSelected(boolean isStickerSelected) {
        this.stickerSelected = isStickerSelected;
    }
}
