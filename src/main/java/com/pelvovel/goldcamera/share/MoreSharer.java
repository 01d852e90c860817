package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ToastViewModel;
import com.pelvovel.cameraplus.sdk.media.MediaData;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.event.MediaType;
import com.pelvovel.cameraplus.ui.event.ShareEvent;

/**
 * The system share sheet for any app that takes the media type. The forms with MediaData also
 * report the share.
 */
public class MoreSharer implements Sharer {

    private LiveData<ShareResult> buildShareResult(Activity activity, String fileUri, String mimeType,
                                                   MediaData mediaData, MediaType mediaType) {
        MutableLiveData<ShareResult> result = new MutableLiveData<>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no activity to resolve it, the chooser would have nothing to show, so the toast
        // path is taken.
        if (share.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(share, "Share using"));
            // Only mediaType is checked; a call with a MediaType but null MediaData still reports
            // the event with null data.
            if (mediaType != null) {
                CameraPlusUI.getPlatform().getEventReporter()
                        .reportSdkEvent(new ShareEvent("more", mediaData, mediaType));
            }
            // Success means the chooser opened, not that the user picked an app.
            result.postValue(new ShareResult(getShareMethod(), true));
        } else {
            result.postValue(new ShareResult(getShareMethod(), false,
                    new ToastViewModel("Your device does not have any application which can perform share", Toast.LENGTH_SHORT)));
        }
        return result;
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.MORE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharerDefaults.defaultOnActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onPause(Context context) {
        SharerDefaults.defaultOnPause(this, context);
    }

    @Override
    public void onResume(Context context) {
        SharerDefaults.defaultOnResume(this, context);
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String fileUri, String filePath) {
        // The interface form has no media data, so no share event is reported.
        return buildShareResult(activity, fileUri, "image/*", null, null);
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri) {
        return buildShareResult(activity, fileUri, "video/*", null, null);
    }

    /**
     * Used when the caller has the media's data and type, so the share can be reported.
     */
    public LiveData<ShareResult> share(Activity activity, String fileUri, MediaData mediaData, MediaType mediaType) {
        return buildShareResult(activity, fileUri, "image/*", mediaData, mediaType);
    }

    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri, MediaData mediaData, MediaType mediaType) {
        return buildShareResult(activity, fileUri, "video/*", mediaData, mediaType);
    }
}
