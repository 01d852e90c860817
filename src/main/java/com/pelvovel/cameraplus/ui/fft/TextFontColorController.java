/*
 * Opens a color-picker dialog from a button and writes the picked color into the selected text
 * entity's font. The mode, fixed at construction, decides whether it sets the text color or the
 * background color. The dialog opens on the font's current color for that mode. After a pick the
 * entity is updated and the listener is told with null. Nothing happens while no text entity is
 * set.
 */
package com.pelvovel.cameraplus.ui.fft;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.moveableprop.Font;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.cameraplus.ui.R;

public class TextFontColorController {

    private Activity activity;
    private Listener<String> listener;
    private Mode mode;
    private TextEntity textEntity;

    public TextFontColorController(ImageButton btColor, Activity activity,
                                   Mode mode, Listener<String> listener)
    {
        this.activity = activity;
        this.listener = listener;
        this.mode = mode;
        btColor.setOnClickListener(view -> onClick(view));
    }

    private void onClick(View view) {
        showColorDialog();
    }

    private void onColorPicked(ColorPickerView colorPickerView,
                               DialogInterface dialogInterface, int i)
    {
        applyColor(colorPickerView.getSelectedColor());
    }

    private void showColorDialog() {
        if (this.textEntity == null) {
            return;
        }

        int color;
        Font font = this.textEntity.getLayer().getFont();

        // In background mode a stored value of 0, which as an ARGB int is fully transparent, opens
        // the picker on gray so the starting swatch is visible; any other value is used as it is.
        if (this.mode == Mode.FONT_COLOR) {
            color = font.getColor();
        } else {
            color = font.getBackgroundColor();
            if (color == 0) {
                color = Color.GRAY;
            } else {
                color = this.textEntity.getLayer().getFont().getBackgroundColor();
            }
        }


        AlertDialog.Builder builder =
                new MaterialAlertDialogBuilder(
                        activity, R.style.com_pelvovel_ui_color_picker_dialog);
        // The title is built from HTML so that it renders in white on this dialog style.
        builder.setTitle(Html.fromHtml("<font color='#FFFFFF'>Choose Color</font>"));

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.com_pelvovel_ui_dialog_color_picker, null);
        ColorPickerView colorPicker = dialogLayout.findViewById(R.id.colorPickerView);
        colorPicker.setInitialColor(color, true);
        builder.setView(dialogLayout);

        // The OK handler reads the picker's selected color only when OK is pressed, so moving the
        // picker changes nothing before that; Cancel only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok,
                (dialogInterface, i) -> onColorPicked(colorPicker, dialogInterface, i));
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * The entity is checked again because setTextEntity may clear it while the dialog is open.
     */
    private void applyColor(int color) {
        if (this.textEntity == null) {
            return;
        }
        
        if (this.mode == Mode.FONT_COLOR) {
            this.textEntity.getLayer().getFont().setColor(color);
            // The font is changed first and updateEntity runs after it so that the refresh uses
            // the new color; the listener gets null rather than a string.
            this.textEntity.updateEntity();
            if (this.listener == null) return;
            this.listener.onUpdate(null);
            
        } else if (this.mode == Mode.BACKGROUND_COLOR) {
            this.textEntity.getLayer().getFont().setBackgroundColor(color);
            this.textEntity.updateEntity();
            if (this.listener == null) return;
            this.listener.onUpdate(null);
        }
    }
        
        public void setTextEntity(MotionEntity motionEntity) {
        if (motionEntity == null) {
            this.textEntity = null;
            return;
        }
        if (!(motionEntity instanceof TextEntity)) return;
        this.textEntity = (TextEntity) motionEntity;
    }
    
    public enum Mode {
        BACKGROUND_COLOR, FONT_COLOR
    }
}
