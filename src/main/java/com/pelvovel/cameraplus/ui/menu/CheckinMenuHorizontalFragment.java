/*
 * Hosts the horizontal check-in menu row. It takes the activity-scoped view model and builds a
 * horizontal adapter. It then feeds the adapter the view model's menu list, selection and enabled
 * flag through observers tied to the view lifecycle. Taps go to whatever listener the view model
 * holds at the moment of the tap.
 */
package com.pelvovel.cameraplus.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentCheckinMenuHorizontalBinding;

public class CheckinMenuHorizontalFragment extends Fragment {

    private ComLivUiFragmentCheckinMenuHorizontalBinding binding;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so other code in the same activity gets the same instance and
        // can set the items and the listener there.
        CheckinMenuHorizontalViewModel viewModel =
                new ViewModelProvider(requireActivity()).get(CheckinMenuHorizontalViewModel.class);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        // Relies on binding having been set by onCreateView, which runs before this callback.
        binding.checkinMenuRecyclerView.setLayoutManager(layoutManager);
        CheckinMenuHorizontalAdapter adapter = new CheckinMenuHorizontalAdapter(
                menu -> {
                    if (viewModel.getCheckinMenuListener() != null) {
                        viewModel.getCheckinMenuListener().onUpdate(menu);
                    }
                }
        );
        binding.checkinMenuRecyclerView.setAdapter(adapter);
        // These observers stop with the view lifecycle, and on observe they replay any value
        // already set, so the row starts enabled.
        viewModel.getCheckinMenuItems().observe(getViewLifecycleOwner(), adapter::setCheckinMenuList);
        viewModel.getSelectedCheckinMenu().observe(getViewLifecycleOwner(), adapter::setSelectedCheckinMenu);
        viewModel.getEnabled().observe(getViewLifecycleOwner(), adapter::setEnabled);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentCheckinMenuHorizontalBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released so the destroyed view hierarchy isn't held while the fragment instance lives
        // on.
        binding = null;
    }
}
