/*
 * Builds the "Around Me" menu entry from a checkin's city and location points. The constructor
 * prepares the icon, an empty LiveData and a BottomCheckinMenuFragment, and passes it a view-model
 * key when one is given. updateCheckin filters the points into a FrameSheet, sets the badge,
 * appends the sheet to the checkin and posts it. Callers read the sheet through getFrameSheet or
 * getFrameSheetLiveData.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType;
import com.pelvovel.cameraplus.ui.common.FrameCheckin;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

public class AroundMeCheckinMenu extends CheckinMenu {
    private Drawable icon;
    private MutableLiveData<FrameSheet> frameSheetLiveData;
    private FrameSheet frameSheet;
    private Fragment fragment;

    public AroundMeCheckinMenu(Context context) {
        this(context, null);
    }

    /**
     * With a key, the fragment reads it from its arguments and uses a view model scoped to that
     * key; without one it falls back to the activity's default instance.
     */
    public AroundMeCheckinMenu(Context context, String viewModelKey) {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_check_in_around_me);
        frameSheetLiveData = new MutableLiveData<>();
        fragment = new BottomCheckinMenuFragment();
        if (viewModelKey != null) {
            Bundle bundle = new Bundle();
            bundle.putString(BottomCheckinMenuFragment.VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
            fragment.setArguments(bundle);
        }
    }

    @Override
    public CategoryType getCategoryType() {
        return CategoryType.AROUND_ME;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public FrameSheet getFrameSheet() {
        return frameSheet;
    }

    @Override
    public LiveData<FrameSheet> getFrameSheetLiveData() {
        return frameSheetLiveData;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        return "Around Me";
    }

    /**
     * Keeps the icon off this entry's tab, unlike the other menus, which keep the base class
     * behaviour.
     */
    @Override
    public boolean shouldShowIconOnTab() {
        return false;
    }

    @Override
    public void updateCheckin(FrameCheckin frameCheckin) {
        if (frameCheckin != null) {
            List<PointOfInterest> featuredCheckinList = new ArrayList<>();
            for (PointOfInterest pointOfInterest : frameCheckin.getCheckin().getPois()) {
                // A point needs at least one frame and a CITY or LOCATION type. Unlike the AR
                // menu, the badge counts points: two qualifying points with 4 frames each give a
                // badge of 2.
                if (pointOfInterest.getFrameInfoList().size() > 0 && (pointOfInterest.getPoiType() == PointOfInterestType.CITY || pointOfInterest.getPoiType() == PointOfInterestType.LOCATION)) {
                    featuredCheckinList.add(pointOfInterest);
                }
            }
            setBadgeNumber(featuredCheckinList.size());
            frameSheet = new FrameSheet(frameCheckin, "Around Me", featuredCheckinList);
            frameCheckin.getFrameSheets().add(frameSheet);
        } else {
            // The badge keeps its previous number when the checkin is cleared.
            frameSheet = null;
        }
        // Delivered on the main thread; a null post tells observers the sheet is gone.
        frameSheetLiveData.postValue(frameSheet);
    }
}
