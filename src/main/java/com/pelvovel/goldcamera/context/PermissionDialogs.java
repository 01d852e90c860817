/*
 * Builds single-button dialogs for the camera and storage permissions and decides whether to ask
 * the system directly, ask again after an explanation, or send the user to the settings screen.
 * Each show…PermissionDialog method combines that decision with its dialog.
 * showPermissionRationaleDialog and showOpenSettingsDialog each build only one of the two dialogs
 * and pick its text by type. No state is kept: the checker, requester and activity are passed in
 * on every call, and every button listener calls the requester first and then dismisses its
 * dialog.
 */
package com.pelvovel.goldcamera.context;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;

class PermissionDialogs {


    /**
     * Decision for CAMERA: if the prompt has never been shown, the system request is made at once
     * with no dialog. If it has been shown and the rationale flag is true, the user declined but
     * can still be asked, so the dialog offers to ask again. If the rationale flag is false, the
     * dialog offers only the settings screen.
     */
    static void showCameraPermissionDialog(PermissionChecker permissionChecker, PermissionRequester permissionRequester,
                                                    Activity activity) {
        PermissionType permissionType = PermissionType.CAMERA;

        if (permissionChecker.hasPermissionBeenShown(permissionType)) {
            if (permissionRequester.shouldShowPermissionRationale(permissionType)) {
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setMessage("Enabling taking photos and recording videos is required to use the camera.");
                // The positive button repeats the same CAMERA request and then closes the dialog,
                // so the dialog does not stay behind the system prompt.
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "CHOOSE AGAIN",
                        (dialog, which) -> {
                            permissionRequester.requestPermission(permissionType);
                            dialog.dismiss();
                        }));
                QuickDialog.show(dialogViewModel, activity);
            }
            else {
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setMessage("Enabling the camera is required to use this application. Please try again.");
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Open settings",
                        (dialog, which) -> {
                            // Opens the settings screen rather than requesting, because this
                            // branch is reached only after a prompt was shown and no rationale is
                            // allowed.
                            permissionRequester.openPermissionSettings();
                            dialog.dismiss();
                        }));
                QuickDialog.show(dialogViewModel, activity);
            }
        }
        else {
            // First time for this permission: the system prompt is shown directly.
            permissionRequester.requestPermission(permissionType);
        }
    }

    /**
     * Same decision tree as showCameraPermissionDialog, but for STORAGE and with the storage
     * texts. A change to one branch there usually has to be mirrored here.
     */
    static void showStoragePermissionDialog(PermissionChecker permissionChecker, PermissionRequester permissionRequester,
                                                     Activity activity) {
        PermissionType permissionType = PermissionType.STORAGE;

        if (permissionChecker.hasPermissionBeenShown(permissionType)) {
            if (permissionRequester.shouldShowPermissionRationale(permissionType)) {
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setMessage("Enabling access to photos, media and files is required to use the camera.");
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "CHOOSE AGAIN",
                        (dialog, which) -> {
                            permissionRequester.requestPermission(permissionType);
                            dialog.dismiss();
                        }));
                QuickDialog.show(dialogViewModel, activity);
            }
            else {
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setMessage("Enabling the storage is required to use this application. Please try again.");
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Open settings",
                        (dialog, which) -> {
                            permissionRequester.openPermissionSettings();
                            dialog.dismiss();
                        }));
                QuickDialog.show(dialogViewModel, activity);
            }
        }
        else {
            permissionRequester.requestPermission(permissionType);
        }
    }

    /**
     * Shows the ask-again dialog without checking any permission state, so the caller must decide
     * that it applies. Any type other than CAMERA, LOCATION included, gets the storage message.
     */
    static void showPermissionRationaleDialog(PermissionType type, PermissionRequester permissionRequester,
                                                       Activity activity) {
        DialogViewModel dialogViewModel = new DialogViewModel();
        String message;
        if (type == PermissionType.CAMERA) {
            message = "Enabling taking photos and recording videos is required to use the camera.";
        }
        else {
            message = "Enabling access to photos, media and files is required to use the camera.";
        }
        dialogViewModel.setMessage(message);
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "CHOOSE AGAIN",
                (dialog, which) -> {
                    // Re-requests the type passed in, not a fixed one, so the dialog works for any
                    // PermissionType the requester accepts.
                    permissionRequester.requestPermission(type);
                    dialog.dismiss();
                }));
        QuickDialog.show(dialogViewModel, activity);
    }

    /**
     * Shows only the settings dialog, again without checking state. CAMERA gets the camera text
     * and every other type gets the storage text.
     */
    static void showOpenSettingsDialog(PermissionType type, PermissionRequester permissionRequester,
                                                Activity activity) {
        DialogViewModel dialogViewModel = new DialogViewModel();
        String message;
        if (type == PermissionType.CAMERA) {
            message = "Enabling the camera is required to use this application. Please try again.";
        }
        else {
            message = "Enabling the storage is required to use this application. Please try again.";
        }
        dialogViewModel.setMessage(message);
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Open settings",
                (dialog, which) -> {
                    permissionRequester.openPermissionSettings();
                    dialog.dismiss();
                }));
        QuickDialog.show(dialogViewModel, activity);
    }
}
