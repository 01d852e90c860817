/*
 * Pairs a FrameItem with a selected flag and a thumbnail file that may arrive later. The file is
 * kept both as a plain field, which counting code reads at once, and as LiveData, which holders
 * observe on the main thread. postValue lets setThumbnailFile run on any thread; the constructor
 * posts the initial value too, so observers first receive null when no file is given and show the
 * spinner.
 */
package com.pelvovel.cameraplus.ui.ribbon;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.ui.common.FrameItem;

import java.io.File;

public class ThumbnailRibbonItem {

	private FrameItem frameItem;
	private boolean selected;
	private File thumbnailFile;
	private MutableLiveData<File> thumbnailFileLiveData;

	public ThumbnailRibbonItem(FrameItem frameItem) {
		this(frameItem, null);
	}

	public ThumbnailRibbonItem(FrameItem frameItem, File thumbnailFile) {
		this.frameItem = frameItem;
		this.thumbnailFile = thumbnailFile;
		this.thumbnailFileLiveData = new MutableLiveData<>();
		// Posted rather than set so construction can happen on a background thread, as it does in
		// the view model.
		thumbnailFileLiveData.postValue(thumbnailFile);
	}

	public FrameItem getFrameItem() {
		return frameItem;
	}

	public File getThumbnailFile() {
		return thumbnailFile;
	}

	public LiveData<File> getThumbnailFileLiveData() {
		return thumbnailFileLiveData;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The field changes at once, while observers see the new file only once the main thread runs
	 * the post.
	 */
	public void setThumbnailFile(File thumbnailFile) {
		this.thumbnailFile = thumbnailFile;
		this.thumbnailFileLiveData.postValue(thumbnailFile);
	}
}
