/*
 * Pairs a FrameGroup with a selected flag for one header; getTitle reads the group's name on each
 * call.
 */
package com.pelvovel.cameraplus.ui.ribbon;

import com.pelvovel.cameraplus.ui.common.FrameGroup;

public class ThumbnailRibbonHeaderItem {
	private FrameGroup frameGroup;
	private boolean selected;

	public ThumbnailRibbonHeaderItem(FrameGroup group) {
		this.frameGroup = group;
	}

	public FrameGroup getFrameGroup() {
		return frameGroup;
	}

	public String getTitle() {
		return frameGroup.getName();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
