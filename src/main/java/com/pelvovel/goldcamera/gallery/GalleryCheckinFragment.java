/*
 * Drives the check-in menu shown over a gallery photo. onCreateView inflates the layout, wraps it
 * in a CheckinMenuController and caches the location, date, toggle and dot views.
 * onActivityCreated then binds them to an activity-scoped GalleryCheckinViewModel. Values flow one
 * way from LiveData into the controller and text views, while clicks, row selection, scroll stops
 * and the time-travel switch flow back into the view model. onCreateView must run first, because
 * the observers and listeners capture menuController and the view fields.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.root.R;

public class GalleryCheckinFragment extends Fragment {

    /**
     * Obtained from the activity's ViewModelProvider, so fragments of the same activity share this
     * instance and its state.
     */
    private GalleryCheckinViewModel viewModel;
    private CheckinMenuController menuController;

    private TextView locationTextView;
    private TextView dateTimeTextView;
    private Switch toggleSwitch;
    private TextView toggleTextView;
    private ImageView timeTravelFeatureDot;

	/**
	 * Passes the view model's stored width and height along with each orientation change.
	 */
	private void applyOrientation(ScreenOrientation orientation) {
		menuController.setOrientation(
				orientation,
				viewModel.getWidth(),
				viewModel.getHeight()
		);
	}

	/**
	 * A null value counts as hidden, and the view model's animation flag decides whether the
	 * change is animated.
	 */
	private void updateMenuVisibility(Boolean isVisible) {
		if (isVisible != null && isVisible) {
			menuController.showMenu(viewModel.isAnimated());
		} else {
			menuController.hideMenu(viewModel.isAnimated());
		}
	}

	private void setTimeTravelDotVisible(Boolean isVisible) {
		if (isVisible) {
			timeTravelFeatureDot.setVisibility(View.VISIBLE);
		} else {
			timeTravelFeatureDot.setVisibility(View.GONE);
		}
	}

	/**
	 * Closing goes through the view model, so the isMenuVisible observer performs the actual hide.
	 */
	private void onCloseClicked(View view) {
	    viewModel.hideMenu(true);
    }

    private void onExitClicked(View view) {
		getActivity().finish();
    }

	/**
	 * Row 0 is the global entry and each later row maps to the cell one index lower; for example,
	 * position 3 selects cell 2.
	 */
	private void onMenuItemSelected(AdapterView<?> parent, View view, int position, long id) {
		CheckinMenuViewModel vm = viewModel;
		if (position == 0) {
			vm.selectGlobal(true);
		} else {
			vm.selectCell(position - 1, true);
		}
	}

	private void setLocationText(String text) {
		locationTextView.setText(text);
	}

	private void setTimeText(String text) {
		dateTimeTextView.setText(text);
	}

	/**
	 * Echoes the stored value into the switch. CompoundButton notifies its listener only when the
	 * checked state changes, so this does not bounce back through onTimeTravelToggled.
	 */
	private void onUseTimeTravelChanged(Boolean useTimeTravel) {
		toggleSwitch.setChecked(useTimeTravel);
		updateTextColors();
    }

    /**
     * Colors are recomputed because they depend on whether the toggle is shown.
     */
    private void onHideToggleChanged(Boolean isHidden) {
		if (isHidden) {
			toggleSwitch.setVisibility(View.GONE);
			toggleTextView.setVisibility(View.GONE);
		} else {
			toggleSwitch.setVisibility(View.VISIBLE);
			toggleTextView.setVisibility(View.VISIBLE);
		}
		updateTextColors();
	}

	private void onTimeTravelToggled(CompoundButton button, boolean isChecked) {
		viewModel.setUseTimeTravel(isChecked);
	}

	/**
	 * Text is white only while the toggle is shown and time travel is on, and dark gray otherwise.
	 * It reads current values directly, so both LiveData must already hold values, which the view
	 * model's constructor provides (shown, on).
	 */
	private void updateTextColors() {
		int color = Color.DKGRAY;
		if (!viewModel.shouldHideToggle().getValue() && viewModel.shouldUseTimeTravel().getValue()) {
			color = Color.WHITE;
        }
        locationTextView.setTextColor(color);
        dateTimeTextView.setTextColor(color);
	}

    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Observers are tied to the view lifecycle, so they stop when the view is destroyed and
		// are not duplicated when it is recreated.
		viewModel = ViewModelProviders.of(getActivity()).get(GalleryCheckinViewModel.class);

		viewModel.getCells().observe(getViewLifecycleOwner(), menuController::updateMenu);
		viewModel.getAroundMeName().observe(getViewLifecycleOwner(), menuController::setAroundMeName);
		viewModel.getAlert().observe(getViewLifecycleOwner(), menuController::setAlertBox);
		viewModel.getScreenOrientation().observe(getViewLifecycleOwner(), this::applyOrientation);
		viewModel.isMenuVisible().observe(getViewLifecycleOwner(), this::updateMenuVisibility);
		viewModel.getScrollPosition().observe(getViewLifecycleOwner(), menuController::setScrollPosition);
		menuController.getCloseButton().setOnClickListener(this::onCloseClicked);
		menuController.getExitButton().setOnClickListener(this::onExitClicked);
		menuController.setOnItemClickListener(this::onMenuItemSelected);
		// When scrolling settles, this saves the first visible position and the pixel offset of
		// its top so the getScrollPosition observer can restore that spot. An empty list has no
		// child and saves nothing.
		menuController.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					View c = view.getChildAt(0);
					if (c != null) {
						viewModel.setScrollPosition(view.getFirstVisiblePosition(), c.getTop());
					}
				}
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			}
		});
		viewModel.getLocationText().observe(getViewLifecycleOwner(), this::setLocationText);
		viewModel.getTimeText().observe(getViewLifecycleOwner(), this::setTimeText);
		viewModel.shouldUseTimeTravel().observe(getViewLifecycleOwner(), this::onUseTimeTravelChanged);
		viewModel.shouldHideToggle().observe(getViewLifecycleOwner(), this::onHideToggleChanged);
		toggleSwitch.setOnCheckedChangeListener(this::onTimeTravelToggled);
		viewModel.isTimeTravelFeatureDotVisible().observe(getViewLifecycleOwner(), this::setTimeTravelDotVisible);

		// The live stickers section appears only when the app state reports launched mode.
		if (GoldCamera.getInstance().getAppState().isLaunched()) {
			menuController.showLiveStickersConfig();
		} else {
			menuController.hideLiveStickersConfig();
		}
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_checkin_menu, container, false);

		menuController = new CheckinMenuController(view);
		locationTextView = view.findViewById(R.id.locationTextView);
		dateTimeTextView = view.findViewById(R.id.dateTimeTextView);
		toggleSwitch = view.findViewById(R.id.toggleSwitch);
		toggleTextView = view.findViewById(R.id.toggleTextView);
		timeTravelFeatureDot = view.findViewById(R.id.timeTravelFeatureDot);

		return view;
    }
}
