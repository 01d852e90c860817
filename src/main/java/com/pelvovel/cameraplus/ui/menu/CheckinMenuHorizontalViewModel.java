/*
 * Holds the horizontal menu row's state for the activity: the menu list, the selected menu and the
 * enabled flag as LiveData, plus a plain listener field for taps. Setters use postValue, so they
 * may be called off the main thread. The value reaches observers later on the main thread, and
 * only the last of several quick posts is delivered.
 */
package com.pelvovel.cameraplus.ui.menu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;

import java.util.List;

public class CheckinMenuHorizontalViewModel extends ViewModel {

    private MutableLiveData<List<CheckinMenu>> checkinMenuItems;
    private MutableLiveData<Boolean> enabled;
    private Listener<CheckinMenu> listener;
    private MutableLiveData<CheckinMenu> selectedCheckinMenu;

    public CheckinMenuHorizontalViewModel() {
        this.checkinMenuItems = new MutableLiveData<>();
        this.selectedCheckinMenu = new MutableLiveData<>();
        this.enabled = new MutableLiveData<>();
        // Starts enabled; the list and the selection stay unset, so their observers don't fire
        // until a value is posted.
        this.enabled.setValue(true);
    }

    public LiveData<List<CheckinMenu>> getCheckinMenuItems() {
        return checkinMenuItems;
    }

    public Listener<CheckinMenu> getCheckinMenuListener() {
        return listener;
    }

    public LiveData<Boolean> getEnabled() {
        return enabled;
    }

    public LiveData<CheckinMenu> getSelectedCheckinMenu() {
        return selectedCheckinMenu;
    }

    public void setCheckinMenuItems(List<CheckinMenu> menuItems) {
        checkinMenuItems.postValue(menuItems);
    }

    /**
     * A plain field, not LiveData: the fragment reads it on each tap, so replacing it takes effect
     * on the next tap.
     */
    public void setCheckinMenuListener(Listener<CheckinMenu> listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled.postValue(enabled);
    }

    public void setSelectedCheckinMenu(CheckinMenu menu) {
        this.selectedCheckinMenu.postValue(menu);
    }
}
