/*
 * Builds the content of an app-update dialog as a DialogViewModel, choosing between a blocking
 * mandatory variant and a dismissible optional one from the flag given at construction. Every
 * button that leads to the store goes through openPlayStore, which needs the caller's Activity
 * both to read the package name and to launch the intent.
 */
package com.pelvovel.cameraplus.sdk.appstate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class UpdateViewModel {
    /**
     * Fixed at construction; it picks which dialog variant getDialogViewModel builds.
     */
    private boolean mandatory;

    public UpdateViewModel(boolean mandatory) {
        this.mandatory = mandatory;
    }

    private void openPlayStore(Activity activity) {
        String appPackageName = activity.getPackageName();
        // The market: scheme is tried first so an installed store app can handle it; if no
        // activity resolves that intent, startActivity throws ActivityNotFoundException and the
        // same package page is opened as an https web URL instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Unlike onYesUpdateClicked, this handler does not call dismiss itself.
     */
    private void onUpdateClicked(Activity activity, DialogInterface dialogInterface, int i) {
        openPlayStore(activity);
    }

    private void onYesUpdateClicked(Activity activity, DialogInterface dialogInterface, int i) {
        openPlayStore(activity);
        dialogInterface.dismiss();
    }

    public DialogViewModel getDialogViewModel(Activity activity) {
        DialogViewModel dialogViewModel = new DialogViewModel();
        if (mandatory) {
            dialogViewModel.setTitle("TIME TO UPDATE!");
            // Marked not cancelable, so the store button is the only action this variant offers.
            dialogViewModel.setCancelable(false);
            dialogViewModel.setMessage("You are using a version that is no longer supported. Please update to continue using the camera.");
            dialogViewModel.addButton(new DialogViewModel.Button(
                    android.content.DialogInterface.BUTTON_POSITIVE,
                    "Go To PlayStore",
                    (dialogInterface, i) -> onUpdateClicked(activity, dialogInterface, i)));
        } else {
            dialogViewModel.setTitle("PREVIOUS VERSION");
            dialogViewModel.setCancelable(true);
            dialogViewModel.setMessage("An improved and updated version is available. Would you like to update now? It's easy and quick!");
            dialogViewModel.addButton(new DialogViewModel.Button(
                    DialogInterface.BUTTON_POSITIVE,
                    "Yes, go to PlayStore",
                    (dialogInterface, i) -> onYesUpdateClicked(activity, dialogInterface, i)));
            dialogViewModel.addButton(new DialogViewModel.Button(
                    DialogInterface.BUTTON_NEGATIVE,
                    "No, not right now",
                    (dialogInterface, i) -> dialogInterface.dismiss()));
        }
        return dialogViewModel;
    }
}
