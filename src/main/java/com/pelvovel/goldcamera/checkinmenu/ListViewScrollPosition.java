package com.pelvovel.goldcamera.checkinmenu;

/**
 * First visible row of a list and that row's top offset in pixels.
 */
public class ListViewScrollPosition {

    private int index;
    private int offset;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
