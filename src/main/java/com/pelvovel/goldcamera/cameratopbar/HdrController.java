/*
 * Holds the HDR setting behind one button. Each tap steps OFF, ON, AUTO and back to OFF, redraws
 * the matching icon and then notifies the listener. setState changes the value and icon without
 * notifying, so a state set from code is not reported back through OnChangeListener.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class HdrController {
    private Context context;

    private ImageButton button;
    private State state;
    private OnChangeListener onChangeListener;

    public HdrController(ImageButton button, Context context) {
        this.button = button;
        this.context = context.getApplicationContext();
        // HDR starts OFF, which is also the first state in the tap cycle.
        this.state = State.OFF;
        this.button.setOnClickListener(this::onButtonClick);
    }

    private void onButtonClick(View v) {
        cycleState();
        if (onChangeListener != null)
            onChangeListener.onChange(state);
    }

    /**
     * AUTO, or any state other than OFF and ON, wraps back to OFF.
     */
    private void cycleState() {
        if (state == State.OFF) {
            state = State.ON;
        } else if (state == State.ON) {
            state = State.AUTO;
        } else {
            state = State.OFF;
        }
        updateIcon();
    }

    private void updateIcon() {
        if (state == State.ON)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_hdr_on));
        else if (state == State.AUTO)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_hdr_auto));
        else
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_hdr_off));
    }

    public State getCurrentState() {
        return state;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    public void setState(State state) {
        this.state = state;
        updateIcon();
    }

    public interface OnChangeListener {
        void onChange(State state);
    }

    public enum State {
        OFF,
        ON,
        AUTO
    }
}
