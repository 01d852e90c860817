/*
 * Immutable outcome of one share. The public constructors set at most one of the toast and the
 * dialog, so a caller shows whichever getter returns non-null.
 */
package com.pelvovel.goldcamera.share;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

/**
 * Outcome of one share: whether it started, plus an optional dialog or toast for the user.
 */
public class ShareResult {

    private final ShareMethod shareMethod;
    private final boolean success;
    private final ToastViewModel toastViewModel;
    private final DialogViewModel dialogViewModel;

    /**
     * Used for plain success, with nothing to show the user.
     */
    public ShareResult(ShareMethod shareMethod, boolean success) {
        this(shareMethod, success, null, null);
    }

    public ShareResult(ShareMethod shareMethod, boolean success, ToastViewModel toastViewModel) {
        this(shareMethod, success, toastViewModel, null);
    }

    public ShareResult(ShareMethod shareMethod, boolean success, DialogViewModel dialogViewModel) {
        this(shareMethod, success, null, dialogViewModel);
    }

    /**
     * Private so that no caller can set both a toast and a dialog.
     */
    private ShareResult(ShareMethod shareMethod, boolean success, ToastViewModel toastViewModel,
                        DialogViewModel dialogViewModel) {
        this.shareMethod = shareMethod;
        this.success = success;
        this.toastViewModel = toastViewModel;
        this.dialogViewModel = dialogViewModel;
    }

    public ToastViewModel getToastViewModel() {
        return toastViewModel;
    }

    public DialogViewModel getDialogViewModel() {
        return dialogViewModel;
    }
}
