/*
 * Hosts the check-in menu. onCreateView inflates the layout and builds the CheckinMenuController.
 * onActivityCreated, which runs after it, fetches the activity-scoped CheckinMenuViewModel and
 * observes each of its LiveData values with a controller method. It also routes the exit button,
 * the close button, row clicks and scroll stops back to the view model or the activity. The
 * controller itself never changes menu visibility or selection; it only reflects what the view
 * model publishes.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

public class CheckinMenuFragment extends Fragment {

    private CheckinMenuController controller;
    private CheckinMenuViewModel viewModel;

    private void applyOrientation(ScreenOrientation orientation) {

        // The dimensions come from the view model at the moment the orientation arrives.
        // setScreenOrientation stores them before it sets the orientation, so they belong to the
        // same update.
        controller.setOrientation(orientation, viewModel.getWidth(), viewModel.getHeight());
    }

    private void updateMenuVisibility(Boolean isVisible) {

        // A null visibility value counts as hidden.
        if (isVisible != null && isVisible) {
            controller.showMenu(viewModel.isAnimated());
        } else {
            controller.hideMenu(viewModel.isAnimated());
        }
    }

    private void onExitClicked(View view) {

        // The exit button ends the whole hosting activity, not just the menu.
        getActivity().finish();
    }

    private void onCloseClicked(View view) {

        // Hiding goes through the view model. Its visibility LiveData reaches
        // updateMenuVisibility, which then calls controller.hideMenu with the animated flag stored
        // here.
        viewModel.hideMenu(true);
    }

    private void onMenuItemClicked(AdapterView<?> parent, View view, int position, long id) {

        if (position == 0) {
            viewModel.selectGlobal(true);
        } else {
            // Subtracts one for the header row, giving the index into the view model's cells,
            // which the controller's adapter shows in the same order.
            viewModel.selectCell(position - 1, true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so any other component of the same activity gets this same
        // instance and its state.
        viewModel = ViewModelProviders.of(getActivity()).get(CheckinMenuViewModel.class);
        // The observers are bound to the view's lifecycle, not to the fragment's lifecycle.
        viewModel.getCells().observe(getViewLifecycleOwner(), controller::updateMenu);
        viewModel.getAroundMeName().observe(getViewLifecycleOwner(), controller::setAroundMeName);
        viewModel.getAlert().observe(getViewLifecycleOwner(), controller::setAlertBox);
        viewModel.getScreenOrientation().observe(getViewLifecycleOwner(), orientation -> applyOrientation(orientation));
        viewModel.isMenuVisible().observe(getViewLifecycleOwner(), isVisible -> updateMenuVisibility(isVisible));
        viewModel.getScrollPosition().observe(getViewLifecycleOwner(), controller::setScrollPosition);

        controller.getExitButton().setOnClickListener(view -> onExitClicked(view));
        controller.getCloseButton().setOnClickListener(view -> onCloseClicked(view));
        controller.setOnItemClickListener((parent, view, position, id) -> onMenuItemClicked(parent, view, position, id));
        controller.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is saved only when scrolling stops. When a new view observes the
                // scroll LiveData, it receives the saved value and scrolls back to it.
                if (scrollState == SCROLL_STATE_IDLE) {

                    // Record the position of first visible item.
                    View v = view.getChildAt(0);
                    if (v != null) {
                        // getTop of the first child is usually zero or negative, the number of
                        // pixels of that row already scrolled out of view.
                        viewModel.setScrollPosition(view.getFirstVisiblePosition(), v.getTop());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Update UI based on launch state.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            controller.showLiveStickersConfig();
        } else {
            controller.hideLiveStickersConfig();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.checkin_menu, container, false);
        controller = new CheckinMenuController(rootView);
        return rootView;
    }
}
