package com.pelvovel.goldcamera.framepager;

import androidx.recyclerview.widget.DiffUtil;

import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.util.List;

/**
 * Pages are the same item when type and frame key match. Contents match only for the same page
 * object, so a new sticker page gets rebound and receives the holder's moves.
 */
class FramePagerDiffCallback extends DiffUtil.Callback {

    private final List<FramePage> oldPages;
    private final List<FramePage> newPages;

    FramePagerDiffCallback(List<FramePage> oldPages, List<FramePage> newPages) {
        this.oldPages = oldPages;
        this.newPages = newPages;
    }

    @Override
    public int getOldListSize() {
        return oldPages.size();
    }

    @Override
    public int getNewListSize() {
        return newPages.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FramePage oldPage = oldPages.get(oldItemPosition);
        FramePage newPage = newPages.get(newItemPosition);
        if (oldPage.getFrameType() != newPage.getFrameType()) {
            return false;
        }
        // Pages without a frame (empty, menu) are told apart by object only.
        if (oldPage.getFrame() == null || newPage.getFrame() == null) {
            return oldPage == newPage;
        }
        return StringUtils.equals(oldPage.getFrame().getKey(), newPage.getFrame().getKey());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldPages.get(oldItemPosition) == newPages.get(newItemPosition);
    }
}
