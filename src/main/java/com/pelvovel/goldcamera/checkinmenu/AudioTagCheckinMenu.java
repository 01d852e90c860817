/*
 * Menu entry for the audio-tag category that supplies only a category and an icon; it overrides no
 * fragment, sheet or checkin handling, so those come from CheckinMenu.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.goldcamera.root.R;

public class AudioTagCheckinMenu extends CheckinMenu {
    private Drawable icon;

    public AudioTagCheckinMenu(Context context) {
        icon = ContextCompat.getDrawable(context, R.drawable.gallery_audio_tag);
    }

    @Override
    public CategoryType getCategoryType() {
        return CategoryType.AUDIO_TAG;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        // No title string is given, so any caller that shows titles must handle null here.
        return null;
    }
}
