/*
 * Drives the bottom check-in sheet: a tabbed ViewPager of menu fragments, a collapsible bottom
 * sheet with a close button, and a time-travel panel showing a location and date. Everything flows
 * from the activity-scoped sheet view model. Five observers redraw the sheet, tabs, selection,
 * time-travel panel and location when the matching LiveData changes. Page swipes, the close button
 * and the switch write back into the view model. Location updates can also change the time-travel
 * mode, which in turn redraws the panel and updates the default reported event parameter.
 */
package com.pelvovel.cameraplus.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentCheckInSheetBinding;
import com.pelvovel.cameraplus.ui.util.Utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

public class CheckinMenuSheetFragment extends Fragment {

    private ComLivUiFragmentCheckInSheetBinding binding;
    /**
     * Short time and long date formats in the default locale; each location update overwrites
     * their time zone.
     */
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    private CheckinMenuSheetViewModel viewModel;

    /**
     * Expanded shows the close button and collapsed removes it from layout; isVisible is unboxed,
     * so it must not be null.
     */
    private void updateSheetVisibility(BottomSheetBehavior bottomSheetBehavior, Boolean isVisible) {
        if (isVisible) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            binding.closeButton.setVisibility(View.VISIBLE);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            binding.closeButton.setVisibility(View.GONE);
        }
    }

    private void updateTabs(CheckinMenuTabPagerAdapter pagerAdapter, List<CheckinMenu> menuList) {
        // Setting the list notifies the pager, and the TabLayout linked by setupWithViewPager
        // rebuilds its tabs from the page titles, so tab i below matches menu i.
        pagerAdapter.setCheckinMenuList(menuList);

        for (int i = 0; i < menuList.size(); i++) {
            CheckinMenu menu = menuList.get(i);
            TabLayout.Tab tab = binding.tabLayout.getTabAt(i);
            if (tab != null) {
                if (menu.getBadgeNumber() > 0) {
                    // The badge is a plain dot with no number, so it only signals a non-zero
                    // count.
                    tab.getOrCreateBadge().setVisible(true);
                } else {
                    tab.removeBadge();
                }
                // Icons are only added here, never cleared; tabs rebuilt from titles start without
                // one.
                if (menu.shouldShowIconOnTab()) {
                    tab.setIcon(menu.getIcon());
                }
            }
        }
    }

    /**
     * Matches by identity, so a null or unknown menu selects nothing. Jumping without animation
     * may fire onPageSelected, which calls back into the view model. selectCheckinMenu ignores the
     * menu that is already selected, so this doesn't loop.
     */
    private void selectTab(CheckinMenuTabPagerAdapter pagerAdapter, CheckinMenu selectedMenu) {
        for (int i = 0; i < pagerAdapter.getCheckinMenuList().size(); i++) {
            if (pagerAdapter.getCheckinMenuList().get(i) == selectedMenu) {
                binding.viewPager.setCurrentItem(i, false);
                TabLayout.Tab tab = binding.tabLayout.getTabAt(i);
                if (tab != null) {
                    // The opened tab's dot is removed at once, while the menu's own badge count is
                    // cleared in onPageSelected.
                    tab.removeBadge();
                }
            }
        }
    }

    /**
     * HIDDEN hides the panel. DISABLED and GRAYED show it at half alpha, with the switch disabled
     * or enabled respectively. ENABLED, the else branch, shows it opaque. Only ENABLED counts as
     * time travel.
     */
    private void updateTimeTravelUi(CheckinMenuSheetViewModel.TimeTravelMode timeTravelMode) {
        boolean isTimeTravel = false;
        if (timeTravelMode == CheckinMenuSheetViewModel.TimeTravelMode.HIDDEN) {
            binding.timeTravelContainer.setVisibility(View.GONE);
            isTimeTravel = false;
        } else if (timeTravelMode == CheckinMenuSheetViewModel.TimeTravelMode.DISABLED) {
            binding.timeTravelContainer.setVisibility(View.VISIBLE);
            setTimeTravelAlpha(0.5f);
            binding.timeTravelSwitch.setEnabled(false);
            isTimeTravel = false;
        } else if (timeTravelMode == CheckinMenuSheetViewModel.TimeTravelMode.GRAYED) {
            binding.timeTravelContainer.setVisibility(View.VISIBLE);
            setTimeTravelAlpha(0.5f);
            binding.timeTravelSwitch.setEnabled(true);
            isTimeTravel = false;
        } else {
            binding.timeTravelContainer.setVisibility(View.VISIBLE);
            setTimeTravelAlpha(1.0f);
            binding.timeTravelSwitch.setEnabled(true);
            isTimeTravel = true;
        }

        // update the default time travel parameter sent with reported events
        CameraPlusUI.getPlatform().getEventReporter().setDefaultEventParameter("time_travel", isTimeTravel ? "1" : "0");
    }

    private void updateLocationUi(SpaceTimeLocation spaceTimeLocation) {
        // Holds at most two place names. The country is used only as a fallback when city or state
        // is missing, so the label has one or two parts.
        String[] components = new String[2];
        String date = "";
        int componentCount = 0;
        if (spaceTimeLocation != null) {
            GeoLocation geoLocation = spaceTimeLocation.getGeoLocation();
            if (!StringUtils.isNullOrEmpty(geoLocation.getCity())) {
                components[componentCount] = geoLocation.getCity();
                componentCount++;
            }
            if (!StringUtils.isNullOrEmpty(geoLocation.getState())) {
                components[componentCount] = geoLocation.getState();
                componentCount++;
            }
            // Example: city set, state empty and country set give the components city and country,
            // shown as "city, country"; when both city and state are set, the country is skipped.
            if (componentCount < 2 && !StringUtils.isNullOrEmpty(geoLocation.getCountry())) {
                components[componentCount] = geoLocation.getCountry();
                componentCount++;
            }
            Date currentDate = spaceTimeLocation.getDate();
            // A null date, or one at or before the epoch, leaves the date text empty.
            if (currentDate != null && currentDate.getTime() > 0) {
                timeFormat.setTimeZone(spaceTimeLocation.getTimeZone());
                dateFormat.setTimeZone(spaceTimeLocation.getTimeZone());
                // Both formats use the location's own time zone, giving a short time, a comma,
                // then the long date.
                date = String.format("%s, %s", timeFormat.format(currentDate), dateFormat.format(currentDate));
            }
        }
        // With no place names, falls back to raw latitude and longitude at six decimals in the
        // default locale, or to a fixed placeholder when no location is set.
        if (componentCount == 0) {
            if (spaceTimeLocation != null && spaceTimeLocation.getGeoLocation().isLocationSet()) {
                binding.timeTravelLocationTextView.setText(
                        String.format(Locale.getDefault(), "%f, %f",
                                spaceTimeLocation.getGeoLocation().getLatitude(),
                                spaceTimeLocation.getGeoLocation().getLongitude()));
            } else {
                binding.timeTravelLocationTextView.setText("Unknown Location");
            }
        } else {
            // One part is shown alone; two are joined with a comma.
            String location = (componentCount < 2) ? components[0] : String.format("%s, %s", components[0], components[1]);
            binding.timeTravelLocationTextView.setText(location);
        }
        binding.timeTravelDateTextView.setText(date);

        // Any date or place name lifts DISABLED to ENABLED. Having neither forces DISABLED from
        // any mode, including HIDDEN, which makes the panel visible. Otherwise the mode is left
        // alone, so a GRAYED choice by the user survives updates. The read sees only the current
        // value, not one still pending from postValue.
        if (viewModel.getTimeTravelMode().getValue() == CheckinMenuSheetViewModel.TimeTravelMode.DISABLED && (date.length() > 0 || componentCount > 0)) {
            viewModel.setTimeTravelMode(CheckinMenuSheetViewModel.TimeTravelMode.ENABLED);
        } else if (date.length() == 0 && componentCount == 0) {
            viewModel.setTimeTravelMode(CheckinMenuSheetViewModel.TimeTravelMode.DISABLED);
        }
    }

    private void onCloseClicked(View view) {
        viewModel.hideMenu();
    }

    private void onTimeTravelToggled(CompoundButton compoundButton, boolean b) {
        // On selects ENABLED and off selects GRAYED, never DISABLED; the change reaches
        // updateTimeTravelUi through the mode observer.
        viewModel.setTimeTravelMode(b ? CheckinMenuSheetViewModel.TimeTravelMode.ENABLED :
                CheckinMenuSheetViewModel.TimeTravelMode.GRAYED);
    }

    private void setTimeTravelAlpha(float alpha) {
        binding.timeTravelIconImageView.setAlpha(alpha);
        binding.timeTravelLocationTextView.setAlpha(alpha);
        binding.timeTravelDateTextView.setAlpha(alpha);
        binding.timeTravelTextView.setAlpha(alpha);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(CheckinMenuSheetViewModel.class);

        // The child fragment manager ties page fragments to this fragment, and
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed.
        CheckinMenuTabPagerAdapter pagerAdapter = new CheckinMenuTabPagerAdapter(
                getChildFragmentManager(),
                CheckinMenuTabPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        binding.viewPager.setPageMargin(20);
        binding.viewPager.setAdapter(pagerAdapter);
        // Links tabs to the pager, so tab titles come from getPageTitle and follow the pager's
        // data changes.
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Timber.d("menuViewpager page selected: %d", i);
                // Clears the menu's badge count so the next updateTabs doesn't show its dot again,
                // then reports the selection.
                CheckinMenu menu = pagerAdapter.getCheckinMenuList().get(i);
                menu.setBadgeNumber(0);
                viewModel.selectCheckinMenu(menu);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(binding.sheetContainer);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Hides the keyboard whenever the sheet collapses; requireNonNull throws if
                    // the fragment is no longer attached to an activity.
                    Utils.hideKeyboard(Objects.requireNonNull(getActivity()));
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
            }
        });

        // These observers stop when the view is destroyed. LiveData replays current values on
        // observe, so the initial hidden sheet and HIDDEN mode are applied right away.
        viewModel.isMenuVisible().observe(getViewLifecycleOwner(),
                isVisible -> updateSheetVisibility(bottomSheetBehavior, isVisible));
        viewModel.getCheckinMenuItems().observe(getViewLifecycleOwner(),
                menuList -> updateTabs(pagerAdapter, menuList));
        viewModel.getSelectedCheckinMenu().observe(getViewLifecycleOwner(),
                menu -> selectTab(pagerAdapter, menu));
        viewModel.getTimeTravelMode().observe(getViewLifecycleOwner(),
                timeTravelMode -> updateTimeTravelUi(timeTravelMode));
        viewModel.getSpaceTimeLocation().observe(getViewLifecycleOwner(),
                spaceTimeLocation -> updateLocationUi(spaceTimeLocation));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentCheckInSheetBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listeners are attached once the view exists; both handlers use viewModel, which
        // onActivityCreated assigns later.
        binding.closeButton.setOnClickListener(this::onCloseClicked);
        binding.timeTravelSwitch.setOnCheckedChangeListener(this::onTimeTravelToggled);
    }
}
