/*
 * Shares an image or video through an ACTION_SEND chooser, but only after checking that the
 * package com.snapchat.android is installed and enabled. share and shareVideo differ only in MIME
 * type. Both return a LiveData holding a single ShareResult: success once the chooser starts, a
 * toast when nothing can handle the intent, or a dialog leading to the app settings or the store
 * listing. The class keeps no state, so its lifecycle callbacks do nothing.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

public class SnapchatSharer implements Sharer {

    /**
     * Returns null instead of throwing when the package is absent.
     */
    private ApplicationInfo findApplicationInfo(Context context){
        try{
            return context.getPackageManager().getApplicationInfo("com.snapchat.android", 0 );
        }catch(PackageManager.NameNotFoundException e){
            return null;
        }
    }


    private boolean isInstalled(Context context){
        PackageManager manager = context.getPackageManager();
        boolean appInstalled = true;
        // The result is true unless the package manager throws NameNotFoundException.
        try {
            manager.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e){
            appInstalled = false;
        }
        return appInstalled;

    }

    /**
     * Installed and enabled leads to the chooser or a toast; installed but disabled leads to a
     * settings dialog; not installed leads to a store dialog. The intent has no target package, so
     * the chooser can list any app that accepts the MIME type.
     */
    private LiveData<ShareResult> buildShareResult(Activity activity, String fileUri, String mimeType){
        MutableLiveData<ShareResult> result = new MutableLiveData<>();
        ShareResult shareResult = null;
        if(isInstalled(activity)){
            ApplicationInfo info = findApplicationInfo(activity);
            if(info != null && info.enabled) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(mimeType);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
                // setFlags replaces all flags with the read grant, which lets the receiving app
                // open a content URI.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // null means no installed activity handles this send, so starting the chooser is
                // skipped.
                ComponentName name = share.resolveActivity(activity.getPackageManager());
                if (name != null) {
                    activity.startActivity(Intent.createChooser(share, "Share image using"));
                    shareResult = new ShareResult(getShareMethod(), true);
                }
                else{
                    shareResult = new ShareResult(getShareMethod(), false,
                            new ToastViewModel("Your device does not have any application which can perform share", Toast.LENGTH_SHORT));
                }
            }
            else{
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setTitle("Snapchat not enabled?");
                dialogViewModel.setMessage("Snapchat in not enabled for this device. Click on Goto Settings to enable Snapchat.");
                // This button opens the system app-details screen for the package, where the user
                // can enable it.
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Goto Settings",
                        (dialogInterface, i) ->{
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.snapchat.android"));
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
            dialogViewModel.setTitle("Snapchat not installed?");
            dialogViewModel.setMessage("Snapchat is not installed in your device. Please go to Playstore to download Snapchat.");
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Goto Store",
                    (dialogInterface, i) ->{
                        // The market scheme is tried first. If no activity handles it, the web
                        // listing is opened instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.snapchat.android"));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.snapchat.android"));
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
        // postValue delivers on the main thread later, and LiveData keeps the value, so the
        // caller's observer added after return still receives it.
        result.postValue(shareResult);
        return result;
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.SNAPCHAT;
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
        return buildShareResult(activity, fileUri, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri) {
        return buildShareResult(activity, fileUri, "video/*");
    }


}
