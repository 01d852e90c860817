/*
 * Supplies the search entry of a check-in menu. The constructor loads the icon and builds one
 * SearchFragment. The getters return that same icon and fragment on every call, along with the
 * SEARCH category and the title "Search".
 */
package com.pelvovel.cameraplus.ui.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;

public class SearchCheckinMenu extends CheckinMenu {
    private Drawable icon;
    private Fragment fragment;
    public SearchCheckinMenu(Context context, String viewModelKey, boolean displaySmartSearchSwitch) {
        icon = ContextCompat.getDrawable(context, R.drawable.com_pelvovel_ui_ic_check_in_search);
        SearchFragment searchFragment = new SearchFragment();
        // Arguments are attached only when a key is given. With a null key the smart-search flag
        // is dropped as well, and the fragment uses its defaults: no key, switch hidden.
        if (viewModelKey != null) {
            Bundle args = new Bundle();
            args.putString(SearchFragment.VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
            args.putBoolean(SearchFragment.SHOULD_SHOW_SMART_SEARCH_KEY, displaySmartSearchSwitch);
            searchFragment.setArguments(args);
        }
        fragment = searchFragment;
    }

    @Override
    public CategoryType getCategoryType() {
        return CategoryType.SEARCH;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        return "Search";
    }
}
