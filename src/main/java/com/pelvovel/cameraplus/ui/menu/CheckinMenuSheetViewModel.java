/*
 * Holds the check-in sheet's state for the activity: the menu list, the selected menu, visibility,
 * the time-travel mode and the shown space-time location. Visibility, selection and the menu list
 * use setValue and must be set on the main thread. The mode and the location use postValue, so
 * they may be set from any thread and reach observers asynchronously.
 */
package com.pelvovel.cameraplus.ui.menu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.ArrayList;
import java.util.List;

public class CheckinMenuSheetViewModel extends ViewModel {

    /**
     * HIDDEN hides the time-travel panel; DISABLED and GRAYED show it dimmed; ENABLED shows it
     * fully and marks reported events as time travel.
     */
    public enum TimeTravelMode {HIDDEN, DISABLED, GRAYED, ENABLED}

    private MutableLiveData<List<CheckinMenu>> checkinMenuItems;
    private MutableLiveData<Boolean> menuVisible;
    private MutableLiveData<CheckinMenu> selectedCheckinMenu;
    private MutableLiveData<TimeTravelMode> timeTravelMode;
    private MutableLiveData<SpaceTimeLocation> spaceTimeLocation;

    public CheckinMenuSheetViewModel() {
        this.checkinMenuItems = new MutableLiveData<>();
        this.selectedCheckinMenu = new MutableLiveData<>();
        this.timeTravelMode = new MutableLiveData<>();
        // Starts HIDDEN and not visible; the location and selection stay unset until first
        // written.
        this.timeTravelMode.setValue(TimeTravelMode.HIDDEN);
        this.spaceTimeLocation = new MutableLiveData<>();
        this.menuVisible = new MutableLiveData<>();
        this.menuVisible.setValue(false);
    }

    public LiveData<List<CheckinMenu>> getCheckinMenuItems() {
        return checkinMenuItems;
    }

    public LiveData<CheckinMenu> getSelectedCheckinMenu() {
        return selectedCheckinMenu;
    }

    public LiveData<SpaceTimeLocation> getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public LiveData<TimeTravelMode> getTimeTravelMode() {
        return timeTravelMode;
    }

    public void hideMenu() {
        menuVisible.setValue(false);
    }

    public LiveData<Boolean> isMenuVisible() {
        return menuVisible;
    }

    public void selectCheckinMenu(CheckinMenu menu) {
        if (menu.containsFragment()) {
            // Menus without a fragment can't be selected. Re-selecting the current menu, compared
            // by identity, doesn't notify observers, which stops the pager callback from
            // triggering selection again.
            if (menu != selectedCheckinMenu.getValue()) {
                selectedCheckinMenu.setValue(menu);
            }
        }
    }

    public void setCheckinMenuItems(List<CheckinMenu> items) {
        // Only menus with a fragment become pages, so each pager page has a fragment. items must
        // be non-null, and a new list is always set, even an empty one.
        List<CheckinMenu> filteredItems = new ArrayList<>();
        for (CheckinMenu item : items) {
            if (item.containsFragment()) {
                filteredItems.add(item);
            }
        }
        this.checkinMenuItems.setValue(filteredItems);
    }

    public void setSpaceTimeLocation(SpaceTimeLocation spaceTimeLocation) {
        this.spaceTimeLocation.postValue(spaceTimeLocation);
    }

    public void setTimeTravelMode(TimeTravelMode mode) {
        timeTravelMode.postValue(mode);
    }

    public void showMenu() {
        menuVisible.setValue(true);
    }

}
