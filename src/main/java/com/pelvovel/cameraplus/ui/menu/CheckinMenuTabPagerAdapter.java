/*
 * Turns the sheet's menu list into ViewPager pages, one per menu, using each menu's fragment as
 * the page and its title as the tab label. setCheckinMenuList replaces the whole list and stores
 * the caller's list itself, not a copy.
 */
package com.pelvovel.cameraplus.ui.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CheckinMenuTabPagerAdapter extends FragmentPagerAdapter {

    private List<CheckinMenu> checkinMenuList;

    public CheckinMenuTabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.checkinMenuList = new ArrayList<>();
    }

    public List<CheckinMenu> getCheckinMenuList() {
        return checkinMenuList;
    }

    @Override
    public int getCount() {
        return checkinMenuList.size();
    }

    @NotNull
    @Override
    public Fragment getItem(int position) {
        // Returns whatever the menu's getFragment gives; the sheet view model only passes menus
        // whose fragment is non-null.
        return checkinMenuList.get(position).getFragment();
    }

    @Override
    public long getItemId(int position) {
        // The id feeds the fragment tag the pager uses to find an existing fragment, so it follows
        // the menu's hashCode rather than its position.
        return checkinMenuList.get(position).hashCode();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the ViewPager rebuild all pages on each data change.
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return checkinMenuList.get(position).getTitle();
    }

    public void setCheckinMenuList(List<CheckinMenu> items) {
        this.checkinMenuList = items;
        notifyDataSetChanged();
    }
}
