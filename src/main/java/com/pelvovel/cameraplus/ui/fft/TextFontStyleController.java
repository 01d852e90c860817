/*
 * Lets the user pick a font for the selected text entity from a dialog list. Each click builds a
 * new adapter over the provider's typefaces, showing the entity's current text in each font. The
 * chosen row sets both the typeface and the font name, and then the entity is updated and the
 * listener gets null.
 */
package com.pelvovel.cameraplus.ui.fft;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.cameraplus.sdk.util.FontProvider;

public class TextFontStyleController {
    
    private FontProvider fontProvider;
    private Listener<String> listener;
    private TextEntity textEntity;
    private Context context;
    
    public TextFontStyleController(ImageButton ivChangeFontStyle, Context context,
                                   @NonNull FontProvider fontProvider, Listener<String> listener)
    {
        this.context = context;
        this.listener = listener;
        this.fontProvider = fontProvider;
        ivChangeFontStyle.setOnClickListener(view -> onClick(view));
    }
    
    private void onClick(View view) {
        if (this.textEntity == null) {
            return;
        }
        // A new adapter on each click means the list shows the current layer text and the
        // provider's current font list.
        final FontListDialogAdapter arrayAdapter =
                new FontListDialogAdapter(this.context, this.fontProvider.getFontFiles());
        arrayAdapter.setText(this.textEntity.getLayer().getText());
        new AlertDialog.Builder(this.context)
                .setTitle("Select Font")
                .setCancelable(true)
                .setAdapter(arrayAdapter, (dialogInterface, i) -> {
                    onFontSelected(arrayAdapter, dialogInterface, i);
                })
                .create()
                .show();
    }

    private void onFontSelected(FontListDialogAdapter arrayAdapter,
                                DialogInterface dialogInterface, int i)
    {
        applyFont(arrayAdapter, i);
    }

    private void applyFont(FontListDialogAdapter adapter, int index) {
        if (this.textEntity == null) {
            return;
        }
        this.textEntity.getLayer().getFont().setTypeface(adapter.getItem(index));
        // The same index picks from the adapter's typefaces and from getFontNames, so both lists
        // must share order and length; for index 2 the third typeface and the third name are
        // stored together.
        this.textEntity.getLayer().getFont().setName(this.fontProvider.getFontNames().get(index));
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
