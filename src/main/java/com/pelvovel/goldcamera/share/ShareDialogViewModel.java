/*
 * Holds the gallery item being shared, an optional app name and a visible flag as LiveData that
 * starts false. show stores the item and raises the flag, and hide lowers it. The getters read
 * straight through galleryPhoto, so they need show to have run first.
 */
package com.pelvovel.goldcamera.share;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

public class ShareDialogViewModel extends ViewModel {

	private ImageAlbumsUtils.GalleryPhoto galleryPhoto;
	private MutableLiveData<Boolean> visible;
	private String appName;

	public ShareDialogViewModel(){
		visible = new MutableLiveData<>();
		visible.setValue(false);
	}

	public String getAppName() {
		return appName;
	}

	public String getContentUri(){
		return this.galleryPhoto.getUri();
	}

	/**
	 * Photos report their content URI; every other media type reports the real file path.
	 */
	public String getFileUri(){
		return getMediaType() == ImageAlbumsUtils.MediaType.PHOTO ? galleryPhoto.getUri() : galleryPhoto.getRealPath();
	}

	public ImageAlbumsUtils.GalleryPhoto getGalleryPhoto() {
		return galleryPhoto;
	}

	public ImageAlbumsUtils.MediaType getMediaType(){
		return galleryPhoto.getMediaType();
	}

	public String getRealPath(){
		return this.galleryPhoto.getRealPath();
	}

	public void hide(){
		this.visible.setValue(false);
	}

	public LiveData<Boolean> isVisible(){
		return visible;
	}


	public void show(ImageAlbumsUtils.GalleryPhoto galleryPhoto, String appName){
		this.galleryPhoto = galleryPhoto;
		this.appName = appName;
		// setValue delivers synchronously, so show and hide must be called on the main thread.
		visible.setValue(true);
	}
}
