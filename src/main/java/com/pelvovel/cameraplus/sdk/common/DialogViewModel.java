package com.pelvovel.cameraplus.sdk.common;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The data behind an alert dialog: title, message, whether it can be cancelled, and its buttons.
 */
public class DialogViewModel {

    /**
     * One dialog button. whichButton is a DialogInterface.BUTTON_* slot.
     */
    public static class Button {
        private final int whichButton;
        private final String text;
        private final DialogInterface.OnClickListener onClickListener;

        public Button(int whichButton, String text, DialogInterface.OnClickListener onClickListener) {
            this.whichButton = whichButton;
            this.text = text;
            this.onClickListener = onClickListener;
        }

        public DialogInterface.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public String getText() {
            return text;
        }

        public int getWhichButton() {
            return whichButton;
        }
    }

    private String title;
    private String message;
    // Dialogs can be dismissed unless the model says otherwise, as AlertDialog does.
    private boolean cancelable = true;
    private final List<Button> buttons = new ArrayList<>();

    public void addButton(Button button) {
        buttons.add(button);
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
