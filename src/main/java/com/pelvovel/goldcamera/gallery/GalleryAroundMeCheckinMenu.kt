/*
 * Builds the "Around Me" check-in menu entry: a drawable icon, a bottom-sheet fragment given an
 * optional key, and a frame sheet rebuilt from each check-in. updateCheckin keeps only city and
 * location points of interest and strips DEEP_AR frames from them. It stores the resulting sheet
 * in a field, appends it to the check-in's own sheet list, sets the badge and publishes the sheet
 * through LiveData. getFrameSheetLiveData holds no value until updateCheckin has run once.
 */
package com.pelvovel.goldcamera.gallery

import android.content.Context
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.pelvovel.cameraplus.sdk.checkin.ContentType
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType
import com.pelvovel.cameraplus.ui.common.FrameCheckin
import com.pelvovel.cameraplus.ui.common.FrameSheet
import com.pelvovel.cameraplus.ui.event.CategoryType
import com.pelvovel.cameraplus.ui.menu.CheckinMenu
import com.pelvovel.goldcamera.checkinmenu.BottomCheckinMenuFragment
import com.pelvovel.goldcamera.root.R

class GalleryAroundMeCheckinMenu(context: Context, key: String? = null) : CheckinMenu() {

    override fun getCategoryType(): CategoryType = CategoryType.AROUND_ME

    override fun getTitle(): String = "Around Me"

    private val icon = ContextCompat.getDrawable(context, R.drawable.ic_check_in_around_me)

    override fun getIcon() = icon

    override fun shouldShowIconOnTab(): Boolean = false

    /**
     * The key reaches the fragment as its "key" string argument; with a null key no arguments
     * bundle is set at all.
     */
    private val fragment: Fragment = BottomCheckinMenuFragment().apply {
        if (null != key) {
            val bundle = Bundle()
            bundle.putString("key", key)
            this.arguments = bundle
        }
    }

    override fun getFragment() = fragment

    private var frameSheet: FrameSheet? = null

    override fun getFrameSheet() = frameSheet

    private val mutableFrameSheetLiveData: MutableLiveData<FrameSheet?> = MutableLiveData<FrameSheet?>()

    override fun getFrameSheetLiveData(): LiveData<FrameSheet?> = mutableFrameSheetLiveData

    override fun updateCheckin(frameCheckin: FrameCheckin?) {
        val pois = ArrayList<PointOfInterest>()
        if (frameCheckin != null) {
            val checkin = frameCheckin.checkin
            for (poi in checkin.pois) {
                if (poi.poiType == PointOfInterestType.CITY || poi.poiType == PointOfInterestType.LOCATION) {
                    val filtered = ArrayList<FrameInfo>()
                    poi.frameInfoList.forEach { frameInfo ->
                        if (frameInfo.contentType != ContentType.DEEP_AR) {
                            filtered.add(frameInfo)
                        }
                    }
                    // Points whose frames were all DEEP_AR are dropped, so a CITY point with
                    // frames [DEEP_AR, A, B] is kept with [A, B], while a LOCATION point with only
                    // [DEEP_AR] disappears.
                    if (!filtered.isEmpty())
                        pois.add(PointOfInterest(poi.poiType, poi.name, poi.iconUrl, poi.venueName, poi.distance, filtered))
                }
            }
            frameSheet = FrameSheet(frameCheckin, title, pois)
            frameCheckin.frameSheets.add(frameSheet!!)
        } else {
            frameSheet = null
        }
        // The badge counts kept points, not frames: the example above gives 1, and a null check-in
        // gives 0.
        setBadgeNumber(pois.size)
        // postValue hands the value to the main thread, so this can run off the main thread, but
        // observers receive it later and only the last of several quick posts.
        mutableFrameSheetLiveData.postValue(frameSheet)
    }
}
