package com.pelvovel.cameraplus.sdk.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

/**
 * Shows an alert dialog built from a DialogViewModel.
 */
public final class QuickDialog {

    private QuickDialog() {
    }

    public static void show(DialogViewModel model, Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(model.getTitle());
        dialog.setMessage(model.getMessage());
        // The which-value picks the button slot; a later button for the same slot replaces an
        // earlier one.
        for (DialogViewModel.Button button : model.getButtons()) {
            dialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
        }
        dialog.setCancelable(model.isCancelable());
        dialog.show();
    }
}
