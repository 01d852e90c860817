/*
 * Abstract base for one check-in menu entry: subclasses supply the category, icon and title, and
 * may override hooks whose defaults return null, false or true, or do nothing. The badge count is
 * its only stored state. The horizontal adapter and the sheet fragment read that count and reset
 * it to zero when the entry is selected.
 */
package com.pelvovel.cameraplus.ui.menu;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.ui.common.FrameCheckin;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.event.CategoryType;

public abstract class CheckinMenu {

    private int badgeNumber;

    public CheckinMenu() {
    }

    /**
     * True only when a subclass overrides getFragment with a non-null result; the sheet view model
     * drops entries where this is false.
     */
    public boolean containsFragment() {
        return getFragment() != null;
    }

    public abstract CategoryType getCategoryType();

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public abstract Drawable getIcon();

    public Fragment getFragment() {
        return null;
    }

    public FrameSheet getFrameSheet() {
        return null;
    }

    /**
     * Returns a LiveData object of type FrameSheet, or null by default.
     * @return a LiveData object of type FrameSheet
     */
    public LiveData<FrameSheet> getFrameSheetLiveData() {
        return null;
    }

    public abstract String getTitle();

    public boolean shouldShowIconOnTab() {
        return false;
    }

    public boolean isActive() {
        return true;
    }

    public void setBadgeNumber(int number) {
        this.badgeNumber = number;
    }

    public void updateCheckin(FrameCheckin checkin) {}

}
