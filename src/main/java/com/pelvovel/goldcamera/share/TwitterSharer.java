/*
 * Shares to Twitter in two ways. Images go through the Twitter Kit composer: ensureAuthorized
 * reuses the active session or starts authorization, then TwitterShareCallback opens the composer
 * and installs a broadcast receiver that posts the result when the composer reports success or
 * failure. Videos use a direct ACTION_SEND to com.twitter.android after the same installed and
 * enabled checks as SnapchatSharer. The host must forward onActivityResult for authorization, and
 * onPause and onResume so the receiver is removed and added. The receiver is created when the
 * composer launches, so it is first registered on the following resume.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.common.ToastViewModel;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

public class TwitterSharer implements Sharer {

    /**
     * Read by TwitterShareCallback when it builds the composer.
     */
    String text;
    String[] hashtags;
    /**
     * Assigned by TwitterShareCallback.success and registered in onResume. It stays null until an
     * image share has reached the composer.
     */
    BroadcastReceiver resultReceiver;
    /**
     * Replaced on each ensureAuthorized call. onActivityResult forwards to the latest instance.
     */
    private TwitterAuthClient authClient;

    public TwitterSharer(String text, String... hashtags){
        this.text = text;
        this.hashtags = hashtags;
    }

    private ApplicationInfo findApplicationInfo(Context context){
        try{
            return context.getPackageManager().getApplicationInfo("com.twitter.android", 0 );
        }catch(PackageManager.NameNotFoundException e){
            return null;
        }
    }


    private boolean isInstalled(Context context){
        PackageManager manager = context.getPackageManager();
        boolean appInstalled = true;
        try {
            manager.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e){
            appInstalled = false;
        }
        return appInstalled;

    }

    /**
     * With a session that has a token, the callback runs synchronously with that session and no
     * response. Otherwise authorize opens the login flow, which finishes through onActivityResult.
     */
    private void ensureAuthorized(Activity activity, Callback<TwitterSession> callback){
        Twitter.initialize(activity);
        authClient = new TwitterAuthClient();
        TwitterSession loginSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (loginSession == null || loginSession.getAuthToken() == null) {
            authClient.authorize(activity, callback);
        } else {
            Result<TwitterSession> result = new Result<>(loginSession, null);
            callback.success(result);
        }
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.TWITTER;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results on so authorize can complete and invoke its callback.
        authClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause(Context context) {
        if(resultReceiver != null) {
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered yet: the composer was launched before any resume registered it.
            }
        }
    }

    @Override
    public void onResume(Context context) {
        if(resultReceiver != null) {
            // Both composer broadcasts go to the one receiver; onPause removes it again.
            context.registerReceiver(resultReceiver, new IntentFilter("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS"));
            context.registerReceiver(resultReceiver, new IntentFilter("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE"));
        }
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String fileUri, String filePath) {
        // Returned empty. TwitterShareCallback posts into it after login, composer upload or
        // authorization failure.
        MutableLiveData<ShareResult> rs = new MutableLiveData<>();
        ensureAuthorized(activity, new TwitterShareCallback(this, fileUri, filePath, activity, rs));
        return rs;
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri) {
        MutableLiveData<ShareResult> result = new MutableLiveData<>();
        ShareResult shareResult = null;
        if(isInstalled(activity)){
            ApplicationInfo info = findApplicationInfo(activity);
            if(info != null && info.enabled) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                // setPackage sends the intent straight to the app, with no chooser.
                share.setPackage("com.twitter.android");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
                activity.startActivity(share);
                shareResult = new ShareResult(getShareMethod(), true);
            }
            else{
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setTitle("Twitter not enabled?");
                dialogViewModel.setMessage("Twitter in not enabled for this device. Click on Goto Settings to enable Twitter.");
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Goto Settings",
                        (dialogInterface, i) ->{
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:com.twitter.android"));
                            activity.startActivity(intent);
                            dialogInterface.dismiss();
                        }));
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialogInterface, i) ->{
                    dialogInterface.cancel();
                }));
                dialogViewModel.setCancelable(true);
                shareResult = new ShareResult(getShareMethod(), false, dialogViewModel);
            }
        }else{
            DialogViewModel dialogViewModel = new DialogViewModel();
            dialogViewModel.setTitle("Twitter not installed?");
            dialogViewModel.setMessage("Twitter is not installed in your device. Please go to Playstore to download Twitter.");
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Goto Store",
                    (dialogInterface, i) ->{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.twitter.android"));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.twitter.android"));
                            activity.startActivity(intent);
                        }
                        dialogInterface.dismiss();
                    }));
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialogInterface, i) ->{
                dialogInterface.cancel();
            }));
            dialogViewModel.setCancelable(true);
            shareResult = new ShareResult(getShareMethod(), false, dialogViewModel);
        }
        // The value is posted asynchronously, but LiveData holds it, so an observer added after
        // return still gets it.
        result.postValue(shareResult);
        return result;

    }

    /**
     * Runs after login. On success it opens the composer with the image. On failure it posts an
     * unsuccessful share result.
     */
    static class TwitterShareCallback extends Callback<TwitterSession> {

        /**
         * Fields keep what success needs once authorization, which may be asynchronous, completes.
         */
        TwitterSharer parent;
        Activity activity;
        String fileUri;
        String filePath;
        MutableLiveData<ShareResult> result;
        TwitterShareCallback(TwitterSharer parent, String fileUri, String filePath, Activity activity, MutableLiveData<ShareResult> result){
            this.parent = parent;
            this.fileUri = fileUri;
            this.filePath = filePath;
            this.activity = activity;
            this.result = result;
        }

        @Override
        public void success(Result<TwitterSession> result) {
            Uri fileUri = Uri.parse(this.fileUri);
            ComposerActivity.Builder builder = new ComposerActivity.Builder(activity)
                    .session(result.data)
                    .image(fileUri);
            // The fragment passes an empty string, so the composer gets empty text, not none.
            if(parent.text != null)
                builder.text(parent.text);

            if(parent.hashtags != null){
                // Each tag is followed by a space after a leading space. For example, {"#App"}
                // becomes " #App ".
                StringBuilder tags = new StringBuilder();
                tags.append(" ");
                for(String hashtag:parent.hashtags)
                    tags.append(hashtag).append(" ");
                builder.hashtags(tags.toString());
            }

            // Each success replaces the receiver. onReceive matches on the action string and posts
            // into this share's LiveData.
            parent.resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().contains("UPLOAD_SUCCESS")){
                        Bundle bundle = intent.getExtras();
                        // An upload-success broadcast without extras posts nothing.
                        if(bundle != null) {
                            ShareResult result = new ShareResult(parent.getShareMethod(), true);
                            TwitterShareCallback.this.result.postValue(result);
                        }
                    }
                    else if(intent.getAction().contains("UPLOAD_FAILURE")){
                        ShareResult result = new ShareResult(parent.getShareMethod(), false,
                                new ToastViewModel("Your device does not have any application which can perform share", Toast.LENGTH_SHORT) );
                        TwitterShareCallback.this.result.postValue(result);

                    }
                }
            };

            // The receiver is assigned before the composer starts, so the onResume that follows
            // can register it.
            activity.startActivity(builder.createIntent());
        }

        @Override
        public void failure(TwitterException exception) {
            // The failed result has no dialog or toast, so the fragment shows nothing to the user.
            result.postValue(new ShareResult(parent.getShareMethod(), false));
        }
    }

}
