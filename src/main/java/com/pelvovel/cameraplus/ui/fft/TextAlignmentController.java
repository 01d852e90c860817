/*
 * Drives a single button that cycles text alignment through left, center and right and keeps the
 * button icon in step with the current state. A click only advances the state, swaps the icon and
 * notifies the listener. The selected text entity changes only when updateAlignment is called,
 * which applies the current state to the entity's layer.
 */
package com.pelvovel.cameraplus.ui.fft;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.widget.ImageButton;

import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.cameraplus.ui.R;

public class TextAlignmentController {
    
    private Context context;
    private ImageButton alignmentButton;
    private State alignment;
    private TextEntity textEntity;
    private OnChangeListener listener;
    
    public enum State {LEFT, CENTER, RIGHT}
    
    public TextAlignmentController(ImageButton button, final Context context) {
        this.alignmentButton = button;
        this.context = context.getApplicationContext();
        // Alignment starts centered, and the icon is set at once so the button matches the state
        // before any click.
        this.alignment = State.CENTER;
        updateButtonIcon();
        button.setOnClickListener(view -> onClick(view));
    }
    
    private void onClick(View view) {
        toggleAlignment();
        if (this.listener != null) {
            this.listener.onChange(this.alignment);
        }
    }
    
    /**
     * The cycle runs LEFT to CENTER to RIGHT and back to LEFT; starting from CENTER, two clicks
     * give LEFT.
     */
    private void toggleAlignment() {
        if (this.alignment == State.LEFT) {
            this.alignment = State.CENTER;
        } else if (this.alignment == State.CENTER) {
            this.alignment = State.RIGHT;
        } else {
            this.alignment = State.LEFT;
        }
        updateButtonIcon();
    }
    
    /**
     * The lint suppression covers loading drawables through Resources.getDrawable rather than
     * through a compat helper.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateButtonIcon() {
        if (this.alignment == State.LEFT) {
            this.alignmentButton.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.com_pelvovel_ui_ic_text_format_align_left_24dp));
        } else if (this.alignment == State.CENTER) {
            this.alignmentButton.setImageDrawable(
                    context.getResources().getDrawable(
                            R.drawable.com_pelvovel_ui_ic_text_format_align_center_24dp));
        } else {
            this.alignmentButton.setImageDrawable(
                    context.getResources().getDrawable(
                            R.drawable.com_pelvovel_ui_ic_text_format_align_right_24dp));
        }
    }
        
        public void setOnChangeListener(OnChangeListener l) {
        this.listener = l;
    }
    
    public void setTextEntity(MotionEntity motionEntity) {
        if (motionEntity == null) {
            this.textEntity = null;
            return;
        }
        if (!(motionEntity instanceof TextEntity)) {
            return;
        }
        this.textEntity = (TextEntity) motionEntity;
    }
    
    public void updateAlignment() {
        // Without a text entity the call does nothing, so the state can be chosen before an entity
        // exists and applied later.
        if (this.textEntity == null) return;
        
        if (this.alignment == State.LEFT) {
            // ALIGN_NORMAL and ALIGN_OPPOSITE follow the text direction, so LEFT and RIGHT match
            // the screen sides only for left-to-right text and swap for right-to-left text.
            this.textEntity.getLayer().setAlignment(Layout.Alignment.ALIGN_NORMAL);
        } else if (this.alignment == State.CENTER) {
            this.textEntity.getLayer().setAlignment(Layout.Alignment.ALIGN_CENTER);
        } else if (this.alignment == State.RIGHT) {
            this.textEntity.getLayer().setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        }
        this.textEntity.updateEntity();
    }
    
    public interface OnChangeListener {
        void onChange(State state);
    }
}
