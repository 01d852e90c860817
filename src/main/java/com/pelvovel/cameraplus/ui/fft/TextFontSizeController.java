/*
 * Applies a vertical seek bar's progress to the selected text entity's font size and then notifies
 * the listener with null. A change arrives on every progress update, whether it comes from the
 * user or is set in code, because the from-user flag is ignored.
 */
package com.pelvovel.cameraplus.ui.fft;

import android.content.Context;
import android.widget.SeekBar;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.cameraplus.ui.views.seekbar.VerticalSeekBar;

public class TextFontSizeController {

    private Listener<String> listener;
    private TextEntity textEntity;

    public TextFontSizeController(VerticalSeekBar seekBar, Context context,
                                  Listener<String> listener)
    {
        context.getApplicationContext();
        this.listener = listener;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Without a text entity, moving the bar has no effect and nothing is stored; a
                // later entity is resized only on the next progress change.
                if (textEntity == null) {
                    return;
                }
                applySize(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    private void applySize(int i) {
        if (this.textEntity == null) {
            return;
        }
        // The raw progress value goes to adjustSize with no scaling here.
        this.textEntity.getLayer().getFont().adjustSize(i);
        this.textEntity.updateEntity();
        if (this.listener == null) return;
        this.listener.onUpdate(null);
    }

    public void setTextEntity(MotionEntity motionEntity) {
        if (motionEntity == null) {
            this.textEntity = null;
            return;
        }
        if (!(motionEntity instanceof TextEntity)) return;
        this.textEntity = (TextEntity) motionEntity;
    }
}
