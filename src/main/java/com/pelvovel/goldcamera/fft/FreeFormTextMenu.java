/*
 * Menu entry for the free-form text category. It loads its text-format icon once at construction,
 * has no title, and reports active until setEnabled turns it off.
 */
package com.pelvovel.goldcamera.fft;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.goldcamera.root.R;

public class FreeFormTextMenu extends CheckinMenu {

  private Drawable icon;

  private boolean active;

  public FreeFormTextMenu(Context context) {
    icon = ContextCompat.getDrawable(context, R.drawable.com_pelvovel_ui_ic_text_format_style_24dp);
    active = true;
  }

  @Override
  public CategoryType getCategoryType() {
    return CategoryType.FREE_FORM_TEXT;
  }

  @Override
  public Drawable getIcon() {
    return icon;
  }

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  /**
   * Only changes the value isActive returns from then on.
   */
  public void setEnabled(boolean active) {
    this.active = active;
  }

}
