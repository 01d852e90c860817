/*
 * Hosts the bottom check-in menu list and connects it to a BottomCheckinMenuViewModel.
 * onCreateView inflates the layout, builds the controller and reads an optional view-model key
 * from the arguments or the saved state. onActivityCreated then picks the activity-scoped view
 * model for that key and wires the observers and the click listener. onSaveInstanceState keeps the
 * key across re-creation, so the same keyed view model is found again.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.root.R;

public class BottomCheckinMenuFragment extends Fragment {
    /**
     * Bundle key shared with the menu classes, which use it to pass their view-model key in the
     * fragment arguments.
     */
    public static final String VIEW_MODEL_KEY_BUNDLE_KEY = "key";

    private BottomCheckinMenuViewModel viewModel;
    private BottomCheckinMenuController controller;

    /**
     * Set in onCreateView, which runs before onActivityCreated reads it to choose the view model.
     */
    @Nullable
    private String viewModelKey;

    public BottomCheckinMenuFragment() {
    }

    /**
     * Alerts are ignored until the view model has been given a check-in menu, so no alert shows
     * over an empty list.
     */
    private void onAlertChanged(AlertBox alertBox) {
        if (viewModel.getCheckinMenu() != null) {
            controller.setAlertBox(alertBox);
        }
    }

    /**
     * The tap only reaches the view model; the reposted cell list then comes back through the
     * cells observer to redraw the list.
     */
    private void onCellClicked(AdapterView parent, View view, int position, long id) {
        viewModel.selectCell(position);
    }

    private void onCheckinMenuChanged(CheckinMenu menu) {
        if (menu != null) {
            controller.showFoursquareViews();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both branches scope the view model to the activity, so menus using the same key share
        // one instance while different keys get separate ones.
        if (viewModelKey == null) {
            viewModel = ViewModelProviders.of(requireActivity()).get(BottomCheckinMenuViewModel.class);
        } else {
            viewModel = ViewModelProviders.of(requireActivity()).get(BottomCheckinMenuViewModel.generateKey(viewModelKey), BottomCheckinMenuViewModel.class);
        }

        // Observers use the view lifecycle, so they stop when the view is destroyed and are added
        // again on re-creation.
        viewModel.getCells().observe(getViewLifecycleOwner(), controller::updateMenu);
        viewModel.getAlert().observe(getViewLifecycleOwner(), alertBox -> onAlertChanged(alertBox));

        controller.setOnItemClickListener((parent, view, position, id) -> onCellClicked(parent, view, position, id));
        viewModel.getCheckinMenuLiveData().observe(getViewLifecycleOwner(), menu -> onCheckinMenuChanged(menu));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.checkin_menu_bottom, container, false);
        controller = new BottomCheckinMenuController(view);

        // Arguments take precedence; the saved state only covers a fragment re-created without
        // arguments.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            viewModelKey = bundle.getString(VIEW_MODEL_KEY_BUNDLE_KEY);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewModelKey != null) {
            outState.putString(VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
        }
    }
}
