/*
 * Wraps the augmented-reality category of a checkin into a menu entry. The constructor builds the
 * icon, an empty LiveData and a ThumbnailGalleryFragment, optionally tagged with a view-model key.
 * Each updateCheckin call filters the checkin's points of interest into a FrameSheet, stores it,
 * sets the badge and posts the sheet to observers. Callers read the sheet either directly through
 * getFrameSheet or by observing getFrameSheetLiveData.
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

public class ARCheckinMenu extends CheckinMenu {
    private Drawable icon;
    private MutableLiveData<FrameSheet> frameSheetLiveData;
    /**
     * Latest sheet built by updateCheckin; null before the first call and after a call with a null
     * checkin.
     */
    private FrameSheet frameSheet;
    private Fragment fragment;

    public ARCheckinMenu(Context context) {
        this(context, null);
    }

    /**
     * The key is stored under BottomCheckinMenuFragment's bundle key so the fragment can find a
     * keyed view model; a null key leaves the fragment with no arguments at all.
     */
    public ARCheckinMenu(Context context, String viewModelKey) {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_check_in_ar);
        frameSheetLiveData = new MutableLiveData<>();
        fragment = new ThumbnailGalleryFragment();
        if (viewModelKey != null) {
            Bundle bundle = new Bundle();
            bundle.putString(BottomCheckinMenuFragment.VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
            fragment.setArguments(bundle);
        }
    }

    @Override
    public CategoryType getCategoryType() {
        return CategoryType.AR;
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
        return "AR Lenses";
    }

    @Override
    public void updateCheckin(FrameCheckin frameCheckin) {
        // A null checkin clears the sheet but leaves the badge as it was.
        if (frameCheckin != null) {
            List<PointOfInterest> featuredCheckinList = new ArrayList<>();
            int frameNumber = 0;
            for (PointOfInterest pointOfInterest : frameCheckin.getCheckin().getPois()) {
                // Only AR points that carry at least one frame are kept. The badge counts frames,
                // not points: AR points with 2 and 3 frames plus a city point give a badge of 5
                // and a list of two points.
                if (pointOfInterest.getPoiType() == PointOfInterestType.AR && pointOfInterest.getFrameInfoList().size() > 0) {
                    frameNumber += pointOfInterest.getFrameInfoList().size();
                    featuredCheckinList.add(pointOfInterest);
                }
            }
            setBadgeNumber(frameNumber);
            frameSheet = new FrameSheet(frameCheckin, "AR Lenses", featuredCheckinList);
            // The sheet is also appended to the checkin's own sheet list on every call.
            frameCheckin.getFrameSheets().add(frameSheet);
        } else {
            frameSheet = null;
        }
        // postValue hands the value to the main thread, so observers get it later and may see only
        // the newest of several quick posts.
        frameSheetLiveData.postValue(frameSheet);
    }
}
