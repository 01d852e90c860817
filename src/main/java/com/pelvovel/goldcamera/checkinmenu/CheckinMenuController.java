/*
 * Drives the check-in menu screen: a list whose row 0 is an inflated "around me" header and whose
 * later rows come from a CheckinMenuAdapter, plus an alert box and close and exit buttons. The
 * constructor looks up the views and installs a row-click handler. That handler maps list
 * positions to adapter items by subtracting one for the header, keeps the header's selected state
 * and the list's checked row in step, and passes clicks on the header or on non-placeholder cells
 * to an outside listener. setOrientation stores the orientation that showMenu and hideMenu later
 * read to pick a slide direction. updateMenu replaces the cells and restores the checked row.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.root.R;

import java.util.List;

public class CheckinMenuController {

    private View alertBox;
    private TextView alertTitleTextView;
    private TextView alertDescriptionTextView;
    private CheckinMenuAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private ListView menuListView;
    private TextView aroundMeTextView;
    private View menuContainer;
    private ImageView closeButton;
    private ImageButton exitButton;
    /**
     * Starts as PORTRAIT and changes only in setOrientation; showMenu and hideMenu read it to
     * choose between horizontal and vertical movement.
     */
    private ScreenOrientation orientation;

    public CheckinMenuController(View parentView) {

        menuContainer = parentView.findViewById(R.id.menuContainer);
        closeButton = parentView.findViewById(R.id.closeButton);
        exitButton = parentView.findViewById(R.id.imagebutton_checkinmenu_exit);
        View headerView = LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.checkin_menu_header, null);

        orientation = ScreenOrientation.PORTRAIT;
        menuListView = parentView.findViewById(R.id.menuListView);
        aroundMeTextView = headerView.findViewById(R.id.globalPoiTextView);
        alertBox = parentView.findViewById(R.id.alertBox);
        alertTitleTextView = parentView.findViewById(R.id.alertTitleTextView);
        alertDescriptionTextView = parentView.findViewById(R.id.alertDescriptionTextView);
        adapter = new CheckinMenuAdapter(parentView.getContext());
        menuListView.setAdapter(adapter);
        // The header is the list's first row, so adapter item i appears at list position i + 1;
        // every position used with setItemChecked below includes that offset.
        menuListView.addHeaderView(headerView, null, true);
        // The header starts out selected, so "around me" shows as chosen until a row click or
        // updateMenu says otherwise.
        aroundMeTextView.setSelected(true);
        // The alert box stays hidden until setAlertBox receives a non-null alert.
        alertBox.setVisibility(View.GONE);
        menuListView.setOnItemClickListener((parent, view, position, id) -> {

            // Turns a list position into an adapter index, for example position 3 into item 2.
            // Position 0, the header, gives index -1 and so null, as does any position past the
            // adapter's last item.
            CheckinMenuCell cell = position - 1 >= 0 && position - 1 < adapter.getCount() ?
                    adapter.getItem(position - 1) : null;

            // Clicks on placeholder cells, or on positions with no adapter item, are dropped: the
            // checked row stays as it was and the outside listener is not called.
            if (position == 0 || (cell != null && !cell.isPlaceholder())) {

                if (position == 0) {
                    aroundMeTextView.setSelected(true);
                    // A checked position of -1 means no row is checked; otherwise the checked row
                    // is cleared so that only the header shows as selected.
                    if (menuListView.getCheckedItemPosition() != -1) {
                        menuListView.setItemChecked(menuListView.getCheckedItemPosition(), false);
                    }
                } else {
                    menuListView.setItemChecked(position, true);
                    aroundMeTextView.setSelected(false);
                }

                // The listener receives the raw list position including the header, so a receiver
                // such as CheckinMenuFragment.onMenuItemClicked must subtract one itself.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    private void scrollToPosition(ListViewScrollPosition scrollPosition) {

        // The index is a list position and the offset is that row's top in pixels, as recorded by
        // the fragment's scroll listener when scrolling stops.
        menuListView.setSelectionFromTop(scrollPosition.getIndex(), scrollPosition.getOffset());
    }

    /**
     * Sizes the container from the two arguments and pushes it down by the second argument divided
     * by 2.25, for example 900 gives 400 px. showMenu restores the same offset from the layout
     * width when it runs without animation.
     */
    private void applyLandscapeLayout(int usableHeight, int usableWidth) {

        menuContainer.getLayoutParams().width = usableWidth;
        menuContainer.getLayoutParams().height = usableHeight;
        menuContainer.setTranslationY(usableWidth / 2.25f);
    }

    private void applyPortraitLayout(int usableWidth) {

        // Portrait width is five sixths of the usable width, truncated to an int: 1080 gives 900.
        menuContainer.getLayoutParams().width = (int) (usableWidth * 2.5 / 3.0);
        menuContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Resets the vertical position, which a previous landscape layout may have shifted down.
        menuContainer.setY(0);
    }

    public ImageView getCloseButton() {

        return closeButton;
    }

    public ImageButton getExitButton() {

        return exitButton;
    }

    public ListView getMenuListView() {

        return menuListView;
    }

    /**
     * Besides hiding the exit button, this stops setOrientation from rotating the close button,
     * because that rotation runs only while the exit button is visible.
     */
    public void hideLiveStickersConfig() {

        exitButton.setVisibility(View.GONE);
        closeButton.setImageResource(R.drawable.cancel_button);
    }

    public void hideMenu(boolean animated) {

        // Acts only on a visible container, so repeated hides do nothing. It leaves the container
        // INVISIBLE, not GONE, which is the exact state showMenu checks for.
        if (menuContainer.getVisibility() == View.VISIBLE) {

            menuContainer.setVisibility(View.INVISIBLE);
            if (animated) {
                Animation slideAnimation;
                if (orientation.isPortrait()) {
                    slideAnimation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.slide_out_left);
                } else {
                    slideAnimation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.bottom_down);
                }
                menuContainer.startAnimation(slideAnimation);
            } else if (orientation.isPortrait()) {
                // Without animation, a portrait menu is shifted left by its own width and a
                // landscape menu is shifted down by its layout width, which moves it off screen.
                menuContainer.setTranslationX(-menuContainer.getWidth());
            } else {
                menuContainer.setTranslationY(menuContainer.getLayoutParams().width);
            }
        }
    }

    public void invalidateViews() {

        menuListView.invalidateViews();
    }

    public void setAlertBox(AlertBox alert) {

        if (alert != null) {
            alertTitleTextView.setText(alert.getTitle());
            alertTitleTextView.setTextColor(alert.getTitleColor());

            // getIdentifier returns 0 when no drawable has that name, and a 0 left drawable means
            // the title shows no icon.
            int drawableResId = alertTitleTextView.getContext().getResources().getIdentifier(
                    alert.getIcon(), "drawable", alertTitleTextView.getContext().getPackageName());
            alertTitleTextView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
            alertDescriptionTextView.setText(alert.getDescription());
            // Each call replaces the tap listener, so only the most recent alert reacts to taps.
            alertDescriptionTextView.setOnClickListener(view -> alert.onTapped());

            alertBox.setVisibility(View.VISIBLE);
        } else {
            alertBox.setVisibility(View.GONE);
        }
    }

    public void setAroundMeName(String aroundMeName) {

        aroundMeTextView.setText(aroundMeName);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {

        itemClickListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {

        menuListView.setOnScrollListener(listener);
    }

    public void setOrientation(ScreenOrientation orientation, int usableWidth, int usableHeight) {

        this.orientation = orientation;
        if (orientation.isPortrait()) {
            applyPortraitLayout(usableWidth);
        } else {
            applyLandscapeLayout(usableWidth, usableHeight);
        }

        menuContainer.setRotation(orientation.getAngle());
        if (exitButton.getVisibility() == View.VISIBLE) {
            // The close button gets REVERSE_PORTRAIT's angle in LANDSCAPE and PORTRAIT's angle in
            // every other orientation, and only while the exit button is shown.
            closeButton.setRotation((orientation == ScreenOrientation.LANDSCAPE
                    ? ScreenOrientation.REVERSE_PORTRAIT : ScreenOrientation.PORTRAIT).getAngle());
        }

        // Needed because applyPortraitLayout and applyLandscapeLayout change the layout params'
        // fields in place without calling setLayoutParams.
        menuContainer.requestLayout();
        adapter.notifyDataSetChanged();
    }

    public void setScrollPosition(ListViewScrollPosition scrollPosition) {

        // The scroll is posted so that it runs after the list has handled pending layout, for
        // example rows that updateMenu has just supplied.
        menuListView.post(() -> scrollToPosition(scrollPosition));
    }

    public void showLiveStickersConfig() {

        exitButton.setVisibility(View.VISIBLE);
        closeButton.setImageResource(R.drawable.ic_chevron_left_white_24dp);
    }

    public void showMenu(boolean animated) {

        // Acts only from INVISIBLE, the state hideMenu leaves, so repeated shows do nothing.
        if (menuContainer.getVisibility() == View.INVISIBLE) {

            menuContainer.setVisibility(View.VISIBLE);
            if (animated) {
                Animation slideAnimation;
                if (orientation.isPortrait()) {
                    slideAnimation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.slide_in_left);
                } else {
                    slideAnimation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.bottom_up);
                }
                menuContainer.startAnimation(slideAnimation);
            } else if (orientation.isPortrait()) {
                menuContainer.setTranslationX(0);
            } else {
                // Restores the landscape offset that applyLandscapeLayout sets, layout width
                // divided by 2.25.
                menuContainer.setTranslationY(menuContainer.getLayoutParams().width / 2.25f);
            }
        }
    }

    public void updateMenu(List<CheckinMenuCell> cells) {

        adapter.update(cells);

        // Update checked states.
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).isSelected()) {
                aroundMeTextView.setSelected(false);
                menuListView.setItemChecked(i + 1, true);
                return;
            }
            menuListView.setItemChecked(i + 1, false);
        }
        aroundMeTextView.setSelected(true);
    }
}
