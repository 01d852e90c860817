/*
 * Shares a photo or video as an e-mail attachment. It first checks that some activity can handle
 * the intent, then shows a chooser and reports success. With no mail app it reports failure with a
 * short toast.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

/**
 * Attaches the media to a new e-mail; the message/rfc822 type limits the chooser to mail apps.
 */
public class EmailSharer implements Sharer {

    private LiveData<ShareResult> buildEmailShareResult(Activity activity, String fileUri) {
        MutableLiveData<ShareResult> result = new MutableLiveData<>();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // The file goes as a stream extra, with read access granted to whichever mail app is
        // chosen.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Resolved before starting, so a device without a mail app gets the toast instead of an
        // exception from startActivity.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            // A chooser is shown even with one mail app; the string is its title.
            activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            result.postValue(new ShareResult(getShareMethod(), true));
        } else {
            result.postValue(new ShareResult(getShareMethod(), false,
                    new ToastViewModel("Your device does not have any email application", Toast.LENGTH_SHORT)));
        }
        return result;
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.EMAIL;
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
        // Photo and video take the same path, since the rfc822 type does not depend on the media;
        // filePath is unused.
        return buildEmailShareResult(activity, fileUri);
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri) {
        return buildEmailShareResult(activity, fileUri);
    }
}
