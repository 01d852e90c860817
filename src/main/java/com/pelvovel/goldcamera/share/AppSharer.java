/*
 * Shares a photo or video into one named app. buildShareResult looks the package up first. A
 * missing package gets a store dialog, and a disabled one gets a settings dialog, both with
 * success false. An installed, enabled app receives an ACTION_SEND intent bound to its package,
 * with success true. Subclasses only pass the method, package and display name. Lifecycle
 * callbacks go to SharerDefaults.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

/**
 * Hands the media to one app with ACTION_SEND bound to its package. A missing app gets a dialog
 * that offers the store, a disabled one a dialog that offers its settings page.
 */
abstract class AppSharer implements Sharer {

    private final ShareMethod shareMethod;
    private final String packageName;
    private final String appName;

    /**
     * packageName is used for the lookup, the intent target and the store and settings URIs;
     * appName only appears in dialog text.
     */
    AppSharer(ShareMethod shareMethod, String packageName, String appName) {
        this.shareMethod = shareMethod;
        this.packageName = packageName;
        this.appName = appName;
    }

    /**
     * Returns LiveData holding one ShareResult. postValue delivers it on the main thread later,
     * and an observer that attaches afterwards still gets this latest value.
     */
    private LiveData<ShareResult> buildShareResult(Activity activity, String fileUri, String mimeType) {
        MutableLiveData<ShareResult> result = new MutableLiveData<>();
        // Null means the package is not installed; see findApplicationInfo.
        ApplicationInfo info = findApplicationInfo(activity);
        if (info == null) {
            result.postValue(new ShareResult(shareMethod, false, createNotInstalledDialog(activity)));
        } else if (!info.enabled) {
            result.postValue(new ShareResult(shareMethod, false, createNotEnabledDialog(activity)));
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mimeType);
            // Binding the intent to the package sends it straight to that app with no chooser.
            share.setPackage(packageName);
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
            // Lets the receiving app read the content URI without holding its own storage
            // permission.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(share);
            result.postValue(new ShareResult(shareMethod, true));
        }
        return result;
    }

    /**
     * A NameNotFoundException means the package is not installed and becomes null; flags 0 ask for
     * no extra metadata.
     */
    private ApplicationInfo findApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private DialogViewModel createNotInstalledDialog(Activity activity) {
        DialogViewModel dialogViewModel = new DialogViewModel();
        dialogViewModel.setTitle(appName + " not installed?");
        dialogViewModel.setMessage(appName + " is not installed in your device. Please go to Playstore to download " + appName + ".");
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Goto Store",
                (dialogInterface, i) -> {
                    // Without a store app the web store page is opened instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    // Dismissed after the store is opened, whichever route was taken.
                    dialogInterface.dismiss();
                }));
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (dialogInterface, i) -> dialogInterface.cancel()));
        dialogViewModel.setCancelable(true);
        return dialogViewModel;
    }

    private DialogViewModel createNotEnabledDialog(Activity activity) {
        DialogViewModel dialogViewModel = new DialogViewModel();
        dialogViewModel.setTitle(appName + " not enabled?");
        dialogViewModel.setMessage(appName + " is not enabled for this device. Click on Goto Settings to enable " + appName + ".");
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Goto Settings",
                (dialogInterface, i) -> {
                    // Opens the system app-details page for the package, where the user can enable
                    // it again.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageName));
                    activity.startActivity(intent);
                    dialogInterface.dismiss();
                }));
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (dialogInterface, i) -> dialogInterface.cancel()));
        dialogViewModel.setCancelable(true);
        return dialogViewModel;
    }

    @Override
    public ShareMethod getShareMethod() {
        return shareMethod;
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

    /**
     * Only the URI reaches the other app; filePath is not used.
     */
    @Override
    public LiveData<ShareResult> share(Activity activity, String fileUri, String filePath) {
        return buildShareResult(activity, fileUri, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String fileUri) {
        return buildShareResult(activity, fileUri, "video/*");
    }
}
