/*
 * Shows check-in menus as a row of icon items with badges in a RecyclerView. The list, the enabled
 * flag and the selected menu are pushed in by setters, and each setter rebinds every row. bind
 * then derives each row's tint, selection, badge and dimming from that state. A tap marks the menu
 * selected, clears its badge and forwards the menu to the listener.
 */
package com.pelvovel.cameraplus.ui.menu;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CheckinMenuHorizontalAdapter
        extends RecyclerView.Adapter<CheckinMenuHorizontalAdapter.CheckinMenuViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy; it starts empty so getItemCount is zero
     * before the first list arrives.
     */
    private List<CheckinMenu> checkinMenus;
    private boolean enabled = true;
    private Listener<CheckinMenu> listener;
    /**
     * Compared by identity in bind; a tap also writes it, so later binds reflect the tapped menu.
     */
    private CheckinMenu selectedCheckinMenu;

    public CheckinMenuHorizontalAdapter(Listener<CheckinMenu> listener) {
        this.listener = listener;
        this.checkinMenus = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return checkinMenus.size();
    }

    @Override
    public void onBindViewHolder(CheckinMenuViewHolder holder, int position) {
        holder.bind(checkinMenus.get(position));
    }

    @NotNull
    @Override
    public CheckinMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.com_pelvovel_ui_item_checkin_menu, parent, false);
        return new CheckinMenuViewHolder(view);
    }

    public void setCheckinMenuList(List<CheckinMenu> menuList) {
        this.checkinMenus = menuList;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setSelectedCheckinMenu(CheckinMenu menu) {
        this.selectedCheckinMenu = menu;
        notifyDataSetChanged();
    }

    class CheckinMenuViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView badgeView;
        private CheckinMenu menu;
        private ColorStateList defaultIconTint;

        CheckinMenuViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView);
            // Captured once, before any bind, so it holds the layout's tint and can be restored
            // after a reused row was shown untinted.
            defaultIconTint = iconView.getImageTintList();
            badgeView = itemView.findViewById(R.id.badgeTextView);
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            // Updates the shared field and this row's views directly instead of notifying the
            // adapter; the badge reset is stored on the menu, so later binds keep the badge
            // hidden.
            selectedCheckinMenu = menu;
            menu.setBadgeNumber(0);
            iconView.setSelected(true);
            badgeView.setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.onUpdate(menu);
            }
        }

        private void bind(CheckinMenu menu) {
            this.menu = menu;

            // Menus without a fragment show their drawable in its own colours; the others get the
            // layout tint back, since holders are reused across rows.
            if (!menu.containsFragment()) {
                iconView.setImageTintList(null);
            } else {
                iconView.setImageTintList(defaultIconTint);
            }

            iconView.setImageDrawable(menu.getIcon());
            iconView.setSelected(menu == selectedCheckinMenu);

            // A zero or negative count hides the badge; INVISIBLE keeps its space, so the row
            // layout doesn't shift.
            if (menu.getBadgeNumber() > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(menu.getBadgeNumber()));
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }

            // Disabled or inactive rows are drawn at 103 of 255 alpha, about 40 percent, and
            // ignore taps; all other rows are fully opaque and clickable.
            if (enabled && menu.isActive()) {
                iconView.setImageAlpha(255);
                itemView.setClickable(true);
            } else {
                iconView.setImageAlpha(103);
                itemView.setClickable(false);
            }
        }

    }
}
