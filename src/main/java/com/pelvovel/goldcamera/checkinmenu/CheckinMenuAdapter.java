/*
 * Holds the cells last passed to update and binds each one into a row built by RowViews. A row is
 * built only when the list offers no view to reuse; a reused view hands back its RowViews through
 * its tag. Rows are reused across placeholder and real cells, so each branch of getView sets every
 * child it relies on. Icons are loaded with Glide into the reused ImageView, and a load is cleared
 * when a cell has no icon to fetch.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the check-in menu list: icon, title, distance subtitle and partner icon. Placeholder
 * cells show a loading row. The rows are built in code, as no row layout exists.
 */
class CheckinMenuAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount is 0 until the first update.
     */
    private List<CheckinMenuCell> cells = new ArrayList<>();

    CheckinMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and notifies at once so the list redraws
     * every visible row.
     */
    void update(List<CheckinMenuCell> cells) {
        this.cells = cells;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public CheckinMenuCell getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a cell's id changes whenever an update shifts it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast works because every root built by RowViews stores its holder as its tag.
        RowViews row = convertView == null ? new RowViews(context) : (RowViews) convertView.getTag();
        CheckinMenuCell cell = getItem(position);

        if (cell.isPlaceholder()) {
            // Clearing first stops a Glide load still running for the cell this row showed before
            // from replacing the loading icon later.
            Glide.with(context).clear(row.icon);
            row.icon.setImageResource(R.drawable.ic_loading);
            row.title.setText("Loading…");
            row.title.setTextColor(Color.LTGRAY);
            // Both branches set visibility, colour and background, since a row shown as a
            // placeholder may be reused for a real cell and the other way round.
            row.subtitle.setVisibility(View.GONE);
            row.partnerIcon.setVisibility(View.GONE);
            row.root.setBackgroundColor(Color.TRANSPARENT);
            return row.root;
        }

        if (cell.getIconUrl() != null) {
            Glide.with(context).load(cell.getIconUrl()).placeholder(R.drawable.ic_loading).into(row.icon);
        } else {
            // Without the clear, a pending load for an earlier cell could still fill this row's
            // icon.
            Glide.with(context).clear(row.icon);
            row.icon.setImageDrawable(null);
        }
        row.title.setText(cell.getTitle());
        row.title.setTextColor(Color.WHITE);
        row.subtitle.setText(cell.getSubtitle());
        // A null subtitle hides its view, so the title sits alone in the vertically centred
        // column.
        row.subtitle.setVisibility(cell.getSubtitle() != null ? View.VISIBLE : View.GONE);
        row.partnerIcon.setVisibility(cell.isShowPartnerIcon() ? View.VISIBLE : View.GONE);
        // The colour is ARGB, white at alpha 0x40 (64 of 255, about a quarter), giving selected
        // rows a light tint.
        row.root.setBackgroundColor(cell.isSelected() ? 0x40FFFFFF : Color.TRANSPARENT);
        return row.root;
    }

    private static class RowViews {
        final LinearLayout root;
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final ImageView partnerIcon;

        RowViews(Context context) {
            int padding = dp(context, 12);
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(padding, padding, padding, padding);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A fixed 40dp square, so CENTER_CROP fills it with icons of any size.
            root.addView(icon, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            subtitle = new TextView(context);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            subtitle.setTextColor(Color.LTGRAY);
            texts.addView(title);
            texts.addView(subtitle);
            // Width 0 with weight 1 gives the text column all the width left between the icon and
            // the partner icon.
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            partnerIcon = new ImageView(context);
            partnerIcon.setImageResource(R.drawable.ic_check_in_around_me);
            root.addView(partnerIcon, new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
            root.setTag(this);
        }

        private static int dp(Context context, int value) {
            // Converts dp to pixels for the screen's density, e.g. 12dp at density 2.0 gives 24px;
            // the cast truncates fractions.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
