/*
 * Adds one view type to the base adapter for MENU pages and handles their create and bind steps
 * itself, passing every other page to the base class. A menu page is a FrameLayout holding the
 * inflated check-in menu and a back button, and the MenuFactory wires both into a controller that
 * lives as long as the holder. Orientation and size are stored here as well as passed to the base
 * class, because menu holders are bound here and get them from these fields.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerAdapter;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.root.R;

/**
 * The frame pager adapter plus MENU pages, which hold the check-in menu and a button back to the
 * photo. Each menu page gets its own controller from the MenuFactory.
 */
class GalleryFramePagerAdapter extends FramePagerAdapter {

    /**
     * Returned only for MENU pages; every other page keeps the base adapter's view type.
     */
    private static final int MENU_VIEW_TYPE = 5;

    interface MenuFactory {
        CheckinMenuController create(View menuRoot, View cameraButton);
    }

    /**
     * Sticker moves are written into the page by the adapter, so only selection is reported.
     */
    public interface StickerListener {
        void onStickerSelected();

        void onStickerDeselected();
    }

    private static class MenuPageViewHolder extends RecyclerView.ViewHolder {

        private final CheckinMenuController controller;

        MenuPageViewHolder(View itemView, CheckinMenuController controller) {
            super(itemView);
            this.controller = controller;
        }
    }

    private final MenuFactory menuFactory;
    /**
     * Portrait and a size of 0 until setOrientation is first called; menu pages bound before then
     * get these defaults.
     */
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;
    private int width;
    private int height;
    private boolean landscapePhoto;

    GalleryFramePagerAdapter(RenderRequestListener renderRequestListener, MenuFactory menuFactory,
                             StickerListener stickerListener) {
        // Bridges the two listener interfaces. The gallery listener has no move method, so move
        // events stop here.
        super(renderRequestListener, new FramePagerAdapter.StickerListener() {
            @Override
            public void onStickerDeselected() {
                stickerListener.onStickerDeselected();
            }

            @Override
            public void onStickerMoved(StickerFramePage stickerPage) {
            }

            @Override
            public void onStickerSelected() {
                stickerListener.onStickerSelected();
            }
        });
        this.menuFactory = menuFactory;
    }

    /**
     * Renders take the photo shape from the pager's view model; a change rebinds the pages shown.
     */
    void setLandscapePhoto(boolean landscapePhoto) {
        // The check avoids a full rebind, which would also rebind every menu page, when the value
        // does not change.
        if (this.landscapePhoto != landscapePhoto) {
            this.landscapePhoto = landscapePhoto;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setOrientation(ScreenOrientation orientation, int width, int height) {
        // Stored before the super call, so any rebind it triggers already gives menu pages the new
        // values.
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        super.setOrientation(orientation, width, height);
    }

    @Override
    public int getItemViewType(int position) {
        // get comes from the base adapter.
        return get(position).getFrameType() == FramePage.FrameType.MENU
                ? MENU_VIEW_TYPE : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != MENU_VIEW_TYPE) {
            return super.onCreateViewHolder(parent, viewType);
        }
        FrameLayout page = new FrameLayout(parent.getContext());
        // MATCH_PARENT makes a menu page fill the pager like the other pages.
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflated with attach set to false and then added, so the layout params from the XML are
        // built for this FrameLayout.
        View menuRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_checkin_menu, page, false);
        page.addView(menuRoot);

        ImageButton cameraButton = new ImageButton(parent.getContext());
        cameraButton.setImageResource(R.drawable.ic_chevron_right_white_24dp);
        cameraButton.setBackgroundColor(Color.TRANSPARENT);
        // Held at the end edge, centred vertically, above the menu because it is added after it.
        page.addView(cameraButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        // Made once per holder, so a recycled menu page keeps its controller and is only re-bound.
        CheckinMenuController controller = menuFactory.create(menuRoot, cameraButton);
        // On a pager page the menu is always out; paging, not sliding, hides it.
        controller.showMenu(false);
        return new MenuPageViewHolder(page, controller);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A menu page needs only orientation and size on bind; its position is not used because
        // menu pages hold no frame to show.
        if (holder instanceof MenuPageViewHolder) {
            ((MenuPageViewHolder) holder).controller.setOrientation(orientation, width, height);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
}
