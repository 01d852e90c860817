/*
 * Passes each value a LiveData-style observable emits to the camera activity as a Boolean, along
 * with four check-in menus captured at construction, by calling
 * ActivityCamera.forwardCheckinMenuVisibility. The observer itself holds only these final
 * references and keeps no other state, so the activity decides what each value means for the
 * menus.
 */
package com.pelvovel.goldcamera.activity;

import androidx.lifecycle.Observer;

import com.pelvovel.cameraplus.ui.search.SearchCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.ARCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.AroundMeCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.GlobalCheckinMenu;

/**
 * The raw Observer type makes onChanged receive Object, so the observed source must emit Boolean
 * values; any other type fails the cast with a ClassCastException.
 */
public final class CheckinMenuObserver implements Observer {

    public final ActivityCamera activity;

    public final GlobalCheckinMenu globalCheckinMenu;

    public final ARCheckinMenu arCheckinMenu;

    public final SearchCheckinMenu searchCheckinMenu;

    public final AroundMeCheckinMenu aroundMeCheckinMenu;

    public CheckinMenuObserver(ActivityCamera activity,
                               GlobalCheckinMenu globalCheckinMenu,
                               ARCheckinMenu arCheckinMenu,
                               SearchCheckinMenu searchCheckinMenu,
                               AroundMeCheckinMenu aroundMeCheckinMenu) {
        this.activity = activity;
        this.globalCheckinMenu = globalCheckinMenu;
        this.arCheckinMenu = arCheckinMenu;
        this.searchCheckinMenu = searchCheckinMenu;
        this.aroundMeCheckinMenu = aroundMeCheckinMenu;
    }

    @Override
    public final void onChanged(Object it) {
        // Each emission forwards the same four menus, so one observer instance serves every later
        // change.
        activity.forwardCheckinMenuVisibility(globalCheckinMenu, arCheckinMenu, searchCheckinMenu, aroundMeCheckinMenu, (Boolean) it);
    }
}
