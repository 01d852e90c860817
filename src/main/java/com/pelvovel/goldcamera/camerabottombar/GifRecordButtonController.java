/*
 * Drives the capture button in a press-and-hold recording mode. A long press starts a recording
 * and lifting or cancelling the touch ends it, each reported through RecordListener, with
 * isRecording shared by the two touch handlers so each start is followed by at most one end. It
 * also slides the two side buttons onto the capture button's centre and back with 300 ms
 * animations, runs a circular countdown whose length depends on the capture mode, and shows a hint
 * tooltip once, using a flag kept in the app state. expandSideButtons or animateSideButtons
 * install the touch listeners and unbind removes them.
 */
package com.pelvovel.goldcamera.camerabottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.views.tooltip.Tooltip;
import com.pelvovel.cameraplus.ui.views.tooltip.TooltipAnimation;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

class GifRecordButtonController {

    private CaptureMode captureMode;
    /**
     * Set on long press and cleared on up or cancel, so neither onRecordStart nor onRecordEnd is
     * reported twice for one gesture.
     */
    private boolean isRecording = false;
    private RecordListener recordListener;
    private ImageButton captureButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private Context context;
    private CircularProgressBar progressBar;
    /**
     * Non-null only while a countdown from startProgress runs; onFinish and cancelProgress set it
     * back to null.
     */
    private CountDownTimer hintTimer;
    /**
     * The four tooltip tip measures are resolved once in the constructor, so later resource or
     * theme changes are not picked up.
     */
    private int tipRadius;
    private int tipColor;
    private int tipSmallDimen;
    private int tooltipPadding;

    GifRecordButtonController(Context context, ImageButton captureButton, ImageButton leftButton, ImageButton rightButton, CircularProgressBar progressBar) {
        this.context = context;
        this.captureButton = captureButton;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.progressBar = progressBar;

        tipRadius = context.getResources().getDimensionPixelOffset(R.dimen.com_pelvovel_ui_tip_radius);
        tipSmallDimen = context.getResources().getDimensionPixelOffset(R.dimen.com_pelvovel_ui_tip_dimen_small);
        tooltipPadding = context.getResources().getDimensionPixelOffset(R.dimen.com_pelvovel_ui_tooltip_padding);
        tipColor = ContextCompat.getColor(context, com.pelvovel.goldcamera.root.R.color.gif_mode_center);
    }

    /**
     * Returns true to consume the long press; the listener hears onRecordStart only if no
     * recording is already running.
     */
    private boolean onCaptureLongClick(View view) {
        if (!isRecording) {
            isRecording = true;
            if (recordListener != null)
                recordListener.onRecordStart();
        }

        return true;
    }

    /**
     * Ends a running recording on up or cancel and consumes that event. Returning false in every
     * other case lets the button's own touch handling run, and that handling is what detects the
     * long press and calls onCaptureLongClick.
     */
    private boolean onCaptureTouch(View view, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL)
                && isRecording) {
            isRecording = false;
            if (recordListener != null)
                recordListener.onRecordEnd();

            return true;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindTouchListeners() {
        captureButton.setOnLongClickListener(this::onCaptureLongClick);
        captureButton.setOnTouchListener(this::onCaptureTouch);
    }

    /**
     * Cancels the timer before hiding the bar so no later tick or finish callback updates it; with
     * no timer running it only hides the bar.
     */
    void cancelProgress() {
        if (hintTimer != null) {
            hintTimer.cancel();
            hintTimer = null;
        }
        progressBar.setVisibility(View.GONE);
    }

    void hideSideButtons() {
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the left button's absolute X to the capture button's centre while the right button's
     * translation returns to 0, its laid-out position. Example: a capture button at x=400 with
     * width 200 and a left button of width 100 gives 400 + 100 - 50 = 450. The left button is
     * hidden once it arrives.
     */
    void expandSideButtons() {
        bindTouchListeners();

        float xPos = captureButton.getX() + captureButton.getWidth() / 2f - leftButton.getWidth() / 2f;

        ObjectAnimator leftButtonAnimator = ObjectAnimator.ofFloat(leftButton, "X", xPos);
        leftButtonAnimator.setDuration(300);
        leftButtonAnimator.setInterpolator(new DecelerateInterpolator());
        leftButtonAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                leftButton.setVisibility(View.INVISIBLE);
            }
        });

        ObjectAnimator rightButtonAnimator = ObjectAnimator.ofFloat(rightButton, "translationX", 0);
        rightButtonAnimator.setDuration(300);
        rightButtonAnimator.setInterpolator(new DecelerateInterpolator());

        // Made visible before the animation starts so the slide can be seen.
        rightButton.setVisibility(View.VISIBLE);
        AnimatorSet expandAnimatorSet = new AnimatorSet();
        expandAnimatorSet.playTogether(leftButtonAnimator, rightButtonAnimator);
        expandAnimatorSet.start();

    }


    /**
     * With isOpen this reverses expandSideButtons: the left button returns to its laid-out
     * position and the right button slides onto the capture button's centre, then is hidden.
     * Without isOpen no animation runs; the hint appears only while the app-state flag is set. The
     * left button is made visible and the listeners are bound in both cases.
     */
    void animateSideButtons(boolean isOpen) {
        leftButton.setVisibility(View.VISIBLE);
        bindTouchListeners();

        if (isOpen) {
            ObjectAnimator translateLeft = ObjectAnimator.ofFloat(leftButton, "translationX", 0);
            translateLeft.setDuration(300);
            translateLeft.setInterpolator(new DecelerateInterpolator());

            float xPos = captureButton.getX() + captureButton.getWidth() / 2f - rightButton.getWidth() / 2f;
            ObjectAnimator translateRight = ObjectAnimator.ofFloat(rightButton, "X", xPos);
            translateRight.setDuration(300);
            translateRight.setInterpolator(new DecelerateInterpolator());
            translateRight.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    rightButton.setVisibility(View.INVISIBLE);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translateLeft, translateRight);

            animatorSet.start();

        } else if (GoldCamera.getInstance().getAppState().isShowGIFRecordHint()) {
            showGifHint();
            // Clearing the flag right after showing the hint means it appears only once until
            // something sets the flag again.
            GoldCamera.getInstance().getAppState().setShowGIFRecordHint(false);
        }

    }

    /**
     * Removes both listeners so the capture button stops reacting to record gestures. It then
     * hides the side buttons and resets both translations to 0 over 10 ms.
     */
    void unbind() {
        captureButton.setOnLongClickListener(null);
        captureButton.setOnTouchListener(null);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        ObjectAnimator rightButtonAnimator = ObjectAnimator.ofFloat(rightButton, "translationX", 0);
        rightButtonAnimator.setDuration(10);
        rightButtonAnimator.setInterpolator(new DecelerateInterpolator());

        rightButtonAnimator.start();

        // The clone keeps the 10 ms duration, interpolator and target value; only the target view
        // changes to the left button.
        ObjectAnimator leftButtonAnimator = rightButtonAnimator.clone();
        leftButtonAnimator.setTarget(leftButton);
        leftButtonAnimator.start();
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setCaptureMode(CaptureMode captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * Runs 15 s in GIF mode and 2 s in any other mode, ticking every 50 ms. The bar's maximum is
     * the duration in ms, so each tick's remaining time maps straight onto it: 7,500 ms left of
     * 15,000 fills half the bar.
     */
    void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
        int duration;
        if (captureMode == CaptureMode.GIF) {
            duration = 15 * 1000;
        } else {
            duration = 2 * 1000;
        }
        progressBar.setProgressMax(duration);
        progressBar.setProgress(0f);
        hintTimer = new CountDownTimer(duration, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressBar.setProgress(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
                hintTimer = null;
            }
        };
        hintTimer.start();
    }

    /**
     * Inflates the hint layout with no parent and shows it as a tooltip anchored on the capture
     * button, added to the button's root view. context must be an Activity or the cast throws
     * ClassCastException.
     */
    void showGifHint() {
        final View inflatedView = ((Activity) context).getLayoutInflater().inflate(com.pelvovel.goldcamera.root.R.layout.tooltip_gif_record_hint_view, null);

        new Tooltip.Builder(context)
                .anchor(captureButton, 1)
                .animate(new TooltipAnimation(2, 300))
                .autoAdjust(true)
                .autoCancel(1000)
                .content(inflatedView)
                .withPadding(tooltipPadding)
                .withTip(new Tooltip.Tip(tipSmallDimen, tipSmallDimen, tipColor, tipRadius))
                .into(((ViewGroup) captureButton.getRootView()))
                .show();
    }

    /**
     * Implemented by the owner and called from the touch handlers: onRecordStart on a long press,
     * then onRecordEnd when that touch ends.
     */
    interface RecordListener {
        void onRecordEnd();

        void onRecordStart();

    }
}
