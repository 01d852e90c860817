package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

/**
 * One way of sharing a photo or video. The result arrives through the returned LiveData.
 */
public interface Sharer {

    ShareMethod getShareMethod();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPause(Context context);

    void onResume(Context context);

    /**
     * fileUri is what the receiving app reads; filePath is the same file on disk (may be null).
     */
    LiveData<ShareResult> share(Activity activity, String fileUri, String filePath);

    LiveData<ShareResult> shareVideo(Activity activity, String fileUri);
}
