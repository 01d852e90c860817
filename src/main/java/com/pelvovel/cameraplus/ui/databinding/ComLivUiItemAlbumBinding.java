/*
 * Binds an album item layout with a count text, an image and a name text. Callers inflate through
 * either overload or bind an existing view; every path ends in bind, which looks up countTextView,
 * imageView and nameTextView in that order and builds the binding only when all three exist.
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
 * Binds com_pelvovel_ui_item_album: a count text, one image and a name text under a ConstraintLayout
 * root.
 */
public final class ComLivUiItemAlbumBinding implements ViewBinding {
  /**
   * Exposed only via getRoot, which returns it as the ConstraintLayout that bind cast it to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView countTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView nameTextView;

  private ComLivUiItemAlbumBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView countTextView, @NonNull ImageView imageView,
      @NonNull TextView nameTextView) {
    this.rootView = rootView;
    this.countTextView = countTextView;
    this.imageView = imageView;
    this.nameTextView = nameTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, inflate returns the layout's own root rather than parent,
    // which is what bind must receive.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemAlbumBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.countTextView;
      TextView countTextView = (TextView) rootView.findViewById(id);
      if (countTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      // R.id.imageView is one id also used by the check-in and gallery list items; the search
      // stays within this rootView, so only this item's image is found.
      ImageView imageView = (ImageView) rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = (TextView) rootView.findViewById(id);
      if (nameTextView == null) {
        break missingId;
      }

      return new ComLivUiItemAlbumBinding((ConstraintLayout) rootView, countTextView, imageView,
          nameTextView);
    }
    // Example: a layout lacking nameTextView passes the first two checks, breaks with id set to
    // R.id.nameTextView, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
