/*
 * Supplies rows for a font picker list. Each row is a single-line text view that shows the same
 * sample string in the typeface at that position, so fonts can be compared on one text.
 */
package com.pelvovel.cameraplus.ui.fft;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Used in free-form text feature
 */
public class FontListDialogAdapter extends ArrayAdapter<Typeface> {

    /**
     * Sample text shared by every row; it is null until setText is called.
     */
    private String text;

    public FontListDialogAdapter(final Context context, final List<Typeface> fontFiles) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, fontFiles);
    }

    @Override
    public @NotNull View getView(int position, View convertView, @NotNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        // The one-argument setTextAppearance exists only from API 23, so older devices keep the
        // row layout's default appearance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((TextView) convertView).setTextAppearance(android.R.style.TextAppearance_Medium);
        }

        TextView textView = (TextView) convertView;
        textView.setText(this.text);
        textView.setTypeface(getItem(position));
        return convertView;
    }


    public void setText(String text) {
        this.text = text;
    }
}
