/*
 * Keeps a Callback that receives a Button choice, RECORD or DELETE, inside a ViewModel so the
 * reference survives configuration changes; it stays null until setCallback runs.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Callback;

public class AudioTagSettingsDialogViewModel extends ViewModel {

    public enum Button {
        RECORD,
        DELETE,
    }

    private Callback<Button> callback;

    public Callback<Button> getCallback() {
        return callback;
    }

    public void setCallback(Callback<Button> callback) {
        this.callback = callback;
    }
}
