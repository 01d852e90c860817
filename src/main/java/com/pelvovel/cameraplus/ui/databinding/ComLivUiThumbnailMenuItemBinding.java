/*
 * Wraps the thumbnail menu item layout, pairing a progress spinner with a thumbnail image view
 * under a ConstraintLayout root. inflate creates the tree and delegates to bind. bind confirms
 * both children exist, spinner first, before building the wrapper. Because the constructor is
 * private, bind is the only way an instance is made.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiThumbnailMenuItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar spinner;

  @NonNull
  public final ImageView thumbnailImageView;

  private ComLivUiThumbnailMenuItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar spinner, @NonNull ImageView thumbnailImageView) {
    this.rootView = rootView;
    this.spinner = spinner;
    this.thumbnailImageView = thumbnailImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiThumbnailMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiThumbnailMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params. Attaching is left to the addView call,
    // which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_thumbnail_menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiThumbnailMenuItemBinding bind(@NonNull View rootView) {
    int id;
    // A missing spinner stops the search at once, and the thumbnail is not looked up. So the
    // message names R.id.spinner even if the thumbnail is also absent.
    missingId: {
      id = R.id.spinner;
      ProgressBar spinner = (ProgressBar) rootView.findViewById(id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.thumbnailImageView;
      ImageView thumbnailImageView = (ImageView) rootView.findViewById(id);
      if (thumbnailImageView == null) {
        break missingId;
      }

      // Runs only after both children are found. The cast throws if rootView is not a
      // ConstraintLayout.
      return new ComLivUiThumbnailMenuItemBinding((ConstraintLayout) rootView, spinner,
          thumbnailImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
