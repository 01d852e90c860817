/*
 * A "Trending" check-in menu tab. Its content is a ThumbnailGalleryFragment, created once in the
 * constructor and optionally given a view model key. updateCheckin builds a FrameSheet from the
 * check-in's global frames and from places of type GLOBAL or SPECIAL that have any frames. It sets
 * the tab badge to their total frame count and posts the sheet, or null when there is no check-in.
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

public class GlobalCheckinMenu extends CheckinMenu {

    private MutableLiveData<FrameSheet> frameSheetLiveData;
    private FrameSheet frameSheet;
    private Drawable icon;
    private Fragment fragment;

    public GlobalCheckinMenu(Context context) {

        // With no key, the gallery fragment gets no arguments and uses the activity's default view
        // models.
        this(context, null);
    }

    public GlobalCheckinMenu(Context context, String viewModelKey) {

        icon = ContextCompat.getDrawable(context, R.drawable.ic_check_in_trending);
        frameSheetLiveData = new MutableLiveData<>();
        fragment = new ThumbnailGalleryFragment();

        if (viewModelKey != null) {
            Bundle bundle = new Bundle();
            // The gallery fragment prefixes its view model keys with this value, so galleries with
            // different keys in one activity keep separate view models.
            bundle.putString(ThumbnailGalleryFragment.VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
            fragment.setArguments(bundle);
        }
    }

    @Override
    public CategoryType getCategoryType() {

        return CategoryType.TRENDING;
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

        return "Trending";
    }

    @Override
    public boolean shouldShowIconOnTab() {

        return false;
    }

    @Override
    public void updateCheckin(FrameCheckin checkin) {

        if (checkin != null) {
            List<PointOfInterest> poiList = new ArrayList<>();
            poiList.add(new PointOfInterest(PointOfInterestType.GLOBAL,
                    checkin.getCheckin().getAroundMeName(), null, null, 0,
                    checkin.getCheckin().getGlobalFrameInfoList()));

            // The badge counts global frames plus frames in each included place: 4 global frames,
            // a SPECIAL place with 3, a GLOBAL place with 2 and a place of another type with 5
            // give 9.
            int count = checkin.getCheckin().getGlobalFrameInfoList().size();

            for (PointOfInterest poi : checkin.getCheckin().getPois()) {
                if (poi.getFrameInfoList().size() > 0 &&
                        (poi.getPoiType() == PointOfInterestType.GLOBAL
                                || poi.getPoiType() == PointOfInterestType.SPECIAL)) {
                    count += poi.getFrameInfoList().size();
                    poiList.add(poi);
                }
            }
            setBadgeNumber(count);
            frameSheet = new FrameSheet(checkin, "Trending", poiList);

            // The sheet is also added to the check-in's own list, so each call appends one more
            // sheet to it.
            checkin.getFrameSheets().add(frameSheet);

        } else {
            frameSheet = null;
        }
        // Posted rather than set, so updateCheckin can be called off the main thread.
        frameSheetLiveData.postValue(frameSheet);

    }
}
