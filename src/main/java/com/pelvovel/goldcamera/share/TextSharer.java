/*
 * Shares an image or video through a general ACTION_SEND chooser that carries the file as
 * EXTRA_STREAM. share and shareVideo differ only in MIME type.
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

public class TextSharer implements Sharer {

    private LiveData<ShareResult> buildTextShareResult(Activity activity, String fileUri, String mimeType){
        MutableLiveData<ShareResult> result = new MutableLiveData<>();
        ShareResult shareResult = null;
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        smsIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
        smsIntent.setType(mimeType);
        // The read grant lets the chosen app open a content URI.
        smsIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity can handle the intent, no chooser is started and the result carries a
        // short toast instead.
        if (smsIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(smsIntent, "Select Application to Text"));
            shareResult = new ShareResult(getShareMethod(), true);
        } else {
            shareResult = new ShareResult(getShareMethod(), false,
                    new ToastViewModel("Your device does not have any application which can perform share", Toast.LENGTH_SHORT));
        }
        // The value is posted asynchronously, but LiveData holds it, so an observer added after
        // return still gets it.
        result.postValue(shareResult);
        return result;
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.TEXT;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
        return buildTextShareResult(activity, fileUri, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri) {
        return buildTextShareResult(activity, fileUri, "video/*");
    }
}
