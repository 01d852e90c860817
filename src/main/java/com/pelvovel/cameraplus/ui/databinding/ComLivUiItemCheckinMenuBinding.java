/*
 * Binds a check-in menu item layout holding a badge text and an image. inflate loads the layout,
 * optionally attaches it, then calls bind; bind returns a binding only when both views are found
 * under the root and otherwise throws a NullPointerException naming the missing one.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * Binds com_pelvovel_ui_item_checkin_menu: a badge text over an image under a ConstraintLayout root.
 */
public final class ComLivUiItemCheckinMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Public and final, so callers can read and change the view but not reassign the field.
   */
  @NonNull
  public final TextView badgeTextView;

  @NonNull
  public final ImageView imageView;

  private ComLivUiItemCheckinMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView badgeTextView, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.badgeTextView = badgeTextView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemCheckinMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemCheckinMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument helps only with LayoutParams here; the inflated root is returned
    // unattached, for bind or for the addView below.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_checkin_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemCheckinMenuBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.badgeTextView;
      // badgeTextView is checked first, so a layout missing both views reports badgeTextView.
      TextView badgeTextView = (TextView) rootView.findViewById(id);
      if (badgeTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = (ImageView) rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      return new ComLivUiItemCheckinMenuBinding((ConstraintLayout) rootView, badgeTextView,
          imageView);
    }
    // getResourceName resolves id through the root's Resources, so the message shows the
    // package:type/entry name instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
