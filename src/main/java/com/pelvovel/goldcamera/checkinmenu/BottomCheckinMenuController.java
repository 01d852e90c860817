/*
 * Binds the bottom check-in menu layout: a list of cells, an alert box and the partner branding
 * views. The owner feeds it cell lists through updateMenu and alerts through setAlertBox. It
 * forwards list taps through setOnItemClickListener, but only for real cells, after marking the
 * tapped row checked.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.root.R;

import java.util.List;

public class BottomCheckinMenuController {
    private View alertBox;
    private TextView alertDescriptionTextView;
    private TextView alertTitleTextView;
    private CheckinMenuAdapter adapter;
    private View foursquareDividerView;
    private ImageView foursquareImageView;
    private ListView menuListView;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * All views must exist in the inflated layout; the alert box starts hidden until setAlertBox
     * receives a value.
     */
    public BottomCheckinMenuController(View view) {
        menuListView = view.findViewById(R.id.menuListView);
        alertBox = view.findViewById(R.id.alertBox);
        alertTitleTextView = view.findViewById(R.id.alertTitleTextView);
        alertDescriptionTextView = view.findViewById(R.id.alertDescriptionTextView);
        foursquareDividerView = view.findViewById(R.id.foursquareDividerView);
        foursquareImageView = view.findViewById(R.id.foursquareImageView);
        adapter = new CheckinMenuAdapter(view.getContext());
        menuListView.setAdapter(adapter);
        alertBox.setVisibility(View.GONE);

        // Clicks go through handleItemClick first, so placeholder rows never reach the outer
        // listener.
        menuListView.setOnItemClickListener(this::handleItemClick);
    }

    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        CheckinMenuCell item;

        // The list has no header, so cell i sits at position i. Positions outside the adapter
        // give no item.
        if (position >= 0 && position < adapter.getCount()) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        // Placeholder cells can't be selected
        if (item != null && !item.isPlaceholder()) {
            // The row is checked here before the listener runs, so the highlight shows even if the
            // listener only updates the model asynchronously.
            menuListView.setItemChecked(position, true);

            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, view, position, id);
            }
        }
    }

    /**
     * Only ever shows the branding views; nothing in this class hides them again.
     */
    void showFoursquareViews() {
        foursquareDividerView.setVisibility(View.VISIBLE);
        foursquareImageView.setVisibility(View.VISIBLE);
    }

    public ListView getMenuListView() {
        return menuListView;
    }

    public void setAlertBox(AlertBox alertBox) {
        if (alertBox != null) {
            alertTitleTextView.setText(alertBox.getTitle());
            alertTitleTextView.setTextColor(alertBox.getTitleColor());

            // The alert names its icon as a drawable resource name. getIdentifier returns 0 when
            // no such drawable exists, and 0 in setCompoundDrawablesWithIntrinsicBounds means no
            // icon is drawn.
            int resId = alertTitleTextView.getContext().getResources().getIdentifier(alertBox.getIcon(), "drawable", alertTitleTextView.getContext().getPackageName());
            alertTitleTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);

            alertDescriptionTextView.setText(alertBox.getDescription());
            // The listener captures this alert, so a later setAlertBox call replaces both the text
            // and the tap action.
            alertDescriptionTextView.setOnClickListener(view -> alertBox.onTapped());
            this.alertBox.setVisibility(View.VISIBLE);
        } else {
            this.alertBox.setVisibility(View.GONE);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    /**
     * The adapter gets the list first so the check states below match its rows.
     */
    public void updateMenu(List<CheckinMenuCell> cellList) {
        adapter.update(cellList);

        // Rows are unchecked in order until the first selected cell, which is checked and ends the
        // loop. With cells [plain, plain, selected, plain], rows 0 and 1 are unchecked, row 2 is
        // checked and row 3 is not touched.
        for (int i = 0; i < cellList.size(); i++) {
            CheckinMenuCell cell = cellList.get(i);
            if (cell.isSelected()) {
                menuListView.setItemChecked(i, true);
                break;
            } else {
                menuListView.setItemChecked(i, false);
            }
        }
    }
}
