package com.pelvovel.cameraplus.sdk.moveableprop;

import android.text.Layout;

/**
 * A free-form text item: its text, font and line alignment on top of the placement.
 */
public class TextLayer extends Layer {
    private String text;
    private Font font;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }
}
