/*
 * Builds a check-in menu entry titled "Stickers" under the TRENDING category, with a time-travel
 * icon and a thumbnail-gallery fragment that receives an optional key. updateCheckin turns a
 * check-in into one frame sheet. The sheet holds a leading GLOBAL point made from the check-in's
 * global frames, then each GLOBAL or SPECIAL point of interest that still has frames once DEEP_AR
 * content is removed. The sheet is stored in a field, appended to the check-in's sheet list and
 * posted through LiveData. The badge is set to the number of frames kept.
 */
package com.pelvovel.goldcamera.timetravel

import android.content.Context
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.pelvovel.cameraplus.sdk.checkin.Checkin
import com.pelvovel.cameraplus.sdk.checkin.ContentType
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType
import com.pelvovel.cameraplus.ui.R
import com.pelvovel.cameraplus.ui.common.FrameCheckin
import com.pelvovel.cameraplus.ui.common.FrameSheet
import com.pelvovel.cameraplus.ui.event.CategoryType
import com.pelvovel.cameraplus.ui.menu.CheckinMenu
import com.pelvovel.goldcamera.checkinmenu.ThumbnailGalleryFragment

class TimeTravelCheckinMenu(context: Context?, key: String?) : CheckinMenu() {

    override fun getCategoryType(): CategoryType = CategoryType.TRENDING

    override fun getTitle(): String = "Stickers"

    /**
     * Both !! checks throw NullPointerException during construction if the context is null or the
     * drawable cannot be loaded, so this menu cannot be built without a context.
     */
    private val icon = ContextCompat.getDrawable(context!!, R.drawable.com_pelvovel_ui_ic_time_travel_white_24dp)!!

    override fun getIcon() = icon

    override fun shouldShowIconOnTab(): Boolean = false

    /**
     * A non-null key is passed as the fragment's "key" string argument; a null key leaves the
     * fragment without an arguments bundle.
     */
    private val fragment: Fragment = ThumbnailGalleryFragment().apply {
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
        // Sums the kept frames across every point; it stays 0 when the check-in is null.
        var count = 0
        if (frameCheckin != null) {
            val pois = ArrayList<PointOfInterest>()
            val checkin: Checkin = frameCheckin.checkin

            val globalFrames = ArrayList<FrameInfo>()
            checkin.globalFrameInfoList.forEach { frameInfo ->
                if (frameInfo.contentType != ContentType.DEEP_AR) {
                    globalFrames.add(frameInfo)
                }
            }
            count += globalFrames.size
            // The GLOBAL point is added unconditionally, even with no global frames, carrying
            // aroundMeName as its name, null icon URL and venue, and distance 0.
            pois.add(PointOfInterest(
                PointOfInterestType.GLOBAL,
                checkin.aroundMeName,
                null,
                null,
                0,
                globalFrames
            ))

            for (poi in checkin.pois) {
                if (poi.poiType == PointOfInterestType.GLOBAL || poi.poiType == PointOfInterestType.SPECIAL) {
                    val filtered = ArrayList<FrameInfo>()
                    poi.frameInfoList.forEach { frameInfo ->
                        if (frameInfo.contentType != ContentType.DEEP_AR) {
                            filtered.add(frameInfo)
                        }
                    }
                    // Worked count: global frames [A, DEEP_AR, B] give 2, and a GLOBAL point with
                    // [C, D, E] adds 3 for a badge of 5, while a SPECIAL point with only DEEP_AR
                    // frames adds nothing.
                    if (!filtered.isEmpty()) {
                        count += filtered.size
                        pois.add(
                            PointOfInterest(
                                poi.poiType,
                                poi.name,
                                poi.iconUrl,
                                poi.venueName,
                                poi.distance,
                                filtered
                            )
                        )
                    }
                }
            }
            frameSheet = FrameSheet(frameCheckin, title, pois)
            // Each non-null call appends another sheet to the check-in's frameSheets, so repeated
            // calls with the same check-in accumulate sheets there.
            frameCheckin.frameSheets.add(frameSheet!!)
        } else {
            frameSheet = null
        }
        // postValue delivers on the main thread later, so the field already holds the new sheet
        // before observers see it, and only the last of several quick posts reaches them.
        setBadgeNumber(count)
        mutableFrameSheetLiveData.postValue(frameSheet)
    }
}
