/*
 * Keeps the flash setting behind a top-bar button: each tap moves to the next state, redraws the
 * icon and then tells the OnChangeListener. AUTO is allowed only in plain photo mode (Photo
 * capture with videoMode false). In other modes cycleState skips AUTO, and setModes and setState
 * turn it into OFF. lastPhotoState remembers the photo-mode choice so switching back to photo mode
 * restores it. changeFlashButton moves the icon and tap handling onto another button.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.pelvovel.goldcamera.root.R;

public class FlashController {
    private Context context;

    private ImageButton button;
    private State state;
    private OnChangeListener onChangeListener;
    private CaptureMode captureMode;
    private boolean videoMode;

    /**
     * The state restored on return to plain photo mode; it is updated by taps in that mode and
     * when setModes leaves Photo capture.
     */
    private State lastPhotoState;

    public FlashController(ImageButton button, Context context) {
        this.button = button;
        this.context = context.getApplicationContext();
        this.state = State.AUTO;
        this.lastPhotoState = this.state;
        this.captureMode = CaptureMode.Photo;
        button.setOnClickListener(this::onButtonClick);
    }

    private void onChangedButtonClick(View v) {
        cycleState();
        if (onChangeListener != null)
            onChangeListener.onChange(state);
    }

    private void onButtonClick(View v) {
        cycleState();
        if (onChangeListener != null)
            onChangeListener.onChange(state);
    }

    /**
     * In plain photo mode the order is AUTO, ON, OFF, AUTO. In any other mode OFF and ON
     * alternate, and a leftover AUTO goes to ON.
     */
    private void cycleState() {
        if (state == State.AUTO) {
            state = State.ON;
        } else if (state == State.OFF && (captureMode != CaptureMode.Photo || videoMode)) {
            // AUTO is only offered for photos, so OFF goes straight to ON otherwise
            state = State.ON;
        } else if (state == State.ON) {
            state = State.OFF;
        } else {
            state = State.AUTO;
        }
        if (!videoMode && captureMode == CaptureMode.Photo)
            lastPhotoState = state;
        updateIcon();
    }

    private void updateIcon() {
        if (state == State.AUTO)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_flash_auto));
        else if (state == State.ON)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_flash_on));
        else
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_flash_off));
    }

    /**
     * Shows the current state on the new button at once and routes its taps through the same
     * cycle-and-notify path.
     */
    public void changeFlashButton(ImageButton button) {
        this.button = button;
        updateIcon();
        this.button.setOnClickListener(this::onChangedButtonClick);
    }

    public State getCurrentState() {
        return state;
    }

    /**
     * Does nothing unless a mode changes. leavingPhoto is read before the fields are overwritten
     * so the state being left can be saved. Outside photo mode an AUTO becomes OFF; any other
     * state is kept through an early return without a listener call. Entering plain photo mode
     * restores lastPhotoState.
     */
    public void setModes(CaptureMode captureMode, boolean videoMode) {
        if (this.captureMode != captureMode || this.videoMode != videoMode) {
            boolean leavingPhoto = this.captureMode == CaptureMode.Photo && !this.videoMode;
            this.captureMode = captureMode;
            this.videoMode = videoMode;
            State newState;
            if (videoMode) {
                if (state == State.AUTO)
                    newState = State.OFF;
                else
                    return;
            } else if (captureMode == CaptureMode.Photo) {
                newState = lastPhotoState;
            } else {
                if (leavingPhoto)
                    lastPhotoState = state;
                if (state == State.AUTO)
                    newState = State.OFF;
                else
                    return;
            }
            setState(newState);
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    /**
     * An AUTO outside plain photo mode is stored as OFF and reported to the listener. Every other
     * value only updates the icon, with no callback.
     */
    public void setState(State state) {
        this.state = state;
        if (state == State.AUTO && (videoMode || captureMode != CaptureMode.Photo)) {
            this.state = State.OFF;
            updateIcon();
            if (onChangeListener != null)
                onChangeListener.onChange(this.state);
        } else {
            updateIcon();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, and clickability follows
     * visibility so a hidden button cannot be tapped.
     */
    public void setVisibility(boolean visibility) {
        if (visibility) {
            this.button.setVisibility(View.VISIBLE);
        } else {
            this.button.setVisibility(View.INVISIBLE);
        }
        this.button.setClickable(visibility);
    }

    public interface OnChangeListener {
        void onChange(State state);
    }

    public enum State {
        AUTO,
        ON,
        OFF
    }
}
