/*
 * Holds one menu entry: either a header for a frame group, or a frame item with an optional
 * thumbnail file. Changes to that file are published through LiveData for the adapter to observe.
 */
package com.pelvovel.cameraplus.ui.menu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameItem;

import java.io.File;

/**
 * Represents a logical menu item containing a thumbnail
 * that can be rendered and displayed in a menu.
 * Each instance contains a single thumbnail.
 */
public class ThumbnailMenuItem {
    private FrameGroup frameGroup;
    private FrameItem frameItem;
    private File thumbnailFile;
    private MutableLiveData<File> thumbnailFileLiveData;
    private boolean header;

    public ThumbnailMenuItem(FrameGroup frameGroup) {
        // Header entries carry no frame item, so getFrameItem returns null for them.
        this(null, true, frameGroup, null);
    }

    public ThumbnailMenuItem(FrameItem frameItem) {
        // Non-header entries take their group from the frame item, so their title and icon come
        // from that group.
        this(frameItem, false, frameItem.getFrameGroup(), null);
    }

    public ThumbnailMenuItem(FrameItem frameItem, File thumbnailFile) {
        this(frameItem, false, frameItem.getFrameGroup(), thumbnailFile);
    }

    public ThumbnailMenuItem(FrameItem frameItem, boolean isHeader, FrameGroup frameGroup, File thumbnailFile) {
        this.frameItem = frameItem;
        this.header = isHeader;
        this.frameGroup = frameGroup;
        this.thumbnailFile = thumbnailFile;
        thumbnailFileLiveData = new MutableLiveData<>();
        // postValue delivers on the main thread later, so observers see the initial file only
        // after that post runs, and the constructor may be called off the main thread.
        thumbnailFileLiveData.postValue(thumbnailFile);
    }

    public FrameGroup getFrameGroup() {
        return frameGroup;
    }

    public FrameItem getFrameItem() {
        return frameItem;
    }

    public String getIconUrl() {
        return frameGroup.getIconUrl();
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }

    public LiveData<File> getThumbnailFileLiveData() {
        return thumbnailFileLiveData;
    }

    public String getTitle() {
        return frameGroup.getName();
    }

    public boolean isHeader() {
        return header;
    }

    /**
     * Callable from background loader callbacks, because the LiveData is updated with postValue.
     */
    public void setThumbnailFile(File thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
        thumbnailFileLiveData.postValue(thumbnailFile);
    }
}
