/*
 * Holds the self-timer delay behind one button. Each tap steps OFF, TWO, FIVE, TEN and back to
 * OFF, redraws the icon and then tells the listener. setState updates the value and icon without
 * any callback, so a state set from code is not reported back.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class TimerController {
    private Context context;

    private ImageButton button;
    private State state;
    private OnChangeListener onChangeListener;

    public TimerController(ImageButton button, Context context) {
        this.button = button;
        this.context = context.getApplicationContext();
        this.state = State.OFF;
        button.setOnClickListener(this::onButtonClick);
    }

    private void onButtonClick(View v) {
        cycleState();
        if (onChangeListener != null)
            onChangeListener.onChange(state);
    }

    /**
     * TEN, as the only remaining state, wraps back to OFF.
     */
    private void cycleState() {
        if (state == State.OFF) {
            state = State.TWO;
        } else if (state == State.TWO) {
            state = State.FIVE;
        } else if (state == State.FIVE) {
            state = State.TEN;
        } else {
            state = State.OFF;
        }
        updateIcon();
    }

    private void updateIcon() {
        if (state == State.OFF)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_timer_off));
        else if (state == State.TWO)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_timer_two_sec));
        else if (state == State.FIVE)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_timer_five_sec));
        else
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_timer_ten_sec));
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

    /**
     * Each state carries its delay, returned by getDuration: 0 for OFF, then 2, 5 and 10, matching
     * the seconds named by the icons. Callers can read the delay directly instead of switching on
     * the state.
     */
    public enum State {
        OFF(0),
        TWO(2),
        FIVE(5),
        TEN(10);

        private int duration;

        State(int duration) {
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }
    }
}
