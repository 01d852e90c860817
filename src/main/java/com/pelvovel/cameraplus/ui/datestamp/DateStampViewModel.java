/*
 * Holds the date-stamp state shared with DateStampFragment: a visibility flag, the current
 * MediaItemInfo, and the URI of the rendered stamp image. Setting a MediaItemInfo runs the
 * switchMap. The switchMap formats the item's creation time and asks the renderer for an image
 * file, whose URI is posted asynchronously. The formatted text is also kept in date for getDate.
 */
package com.pelvovel.cameraplus.ui.datestamp;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.render.DateStampRenderer;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.gallery.MediaItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateStampViewModel extends ViewModel {

    private DateStampRenderer renderer;
    private String date;

    private MutableLiveData<Boolean> visible;
    private MutableLiveData<MediaItemInfo> mediaItemInfo;
    private LiveData<Uri> imageUri;
    private SimpleDateFormat dateFormat;

    public DateStampViewModel() {
        this(CameraPlusUI.getPlatform().getDateStampRenderer());
    }

    public DateStampViewModel(DateStampRenderer renderer) {
        this.renderer = renderer;
        visible = new MutableLiveData<>();
        mediaItemInfo = new MutableLiveData<>();
        dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);

        // switchMap stops listening to the previous inner LiveData on each new item, so a render
        // that finishes for an older item is not delivered.
        imageUri = Transformations.switchMap(mediaItemInfo, mediaItemInfo -> {
            MutableLiveData<Uri> liveData = new MutableLiveData<>();

            // A null item, missing media, or a creation time of 0 or less returns an empty
            // LiveData, so no URI is emitted.
            if (mediaItemInfo != null &&
                    mediaItemInfo.getMediaItem() != null &&
                    mediaItemInfo.getMediaItem().getDateCreated() > 0) {

                // dateCreated is in seconds
                date = dateFormat.format(
                        new Date(mediaItemInfo.getMediaItem().getDateCreated() * 1000)).toUpperCase();

                // postValue works from any thread, so the renderer's callback need not run on the
                // main thread.
                renderer.render(date, file -> {
                    liveData.postValue(Uri.fromFile(file));
                });
            }

            return liveData;
        });
    }

    public String getDate() { return date; }
    public LiveData<Uri> getImageUri() { return imageUri; }
    public LiveData<MediaItemInfo> getMediaItemInfo() { return mediaItemInfo; }
    public LiveData<Boolean> getVisible() { return visible; }

    /**
     * setValue must be called on the main thread.
     */
    public void setMediaItemInfo(MediaItemInfo mediaItemInfo) {
        this.mediaItemInfo.setValue(mediaItemInfo);
    }

    public void setVisible(boolean visible) {
        this.visible.setValue(visible);
    }
}
