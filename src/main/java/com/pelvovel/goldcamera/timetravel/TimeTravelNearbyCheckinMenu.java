/*
 * A check-in menu that reuses the around-me menu built from a context and closed-icon string,
 * reporting the AROUND_ME category and the fixed title "Nearby".
 */
package com.pelvovel.goldcamera.timetravel;

import android.content.Context;

import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.goldcamera.checkinmenu.AroundMeCheckinMenu;

public class TimeTravelNearbyCheckinMenu extends AroundMeCheckinMenu {
    public TimeTravelNearbyCheckinMenu(Context context, String iconClosed) {
        super(context, iconClosed);
    }

    @Override
    public CategoryType getCategoryType() {
        return CategoryType.AROUND_ME;
    }

    @Override
    public String getTitle() {
        return "Nearby";
    }
}
