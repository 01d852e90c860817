/*
 * Wraps the thumbnail ribbon item layout, exposing a dot image, a remove image, a spinner and a
 * thumbnail image under a ConstraintLayout root. Both inflate overloads end in bind. bind resolves
 * the four children in a fixed order and throws a NullPointerException naming the first missing
 * id. Callers that inflate the layout themselves, for example elsewhere in a list, can pass its
 * root straight to bind.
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

public final class ComLivUiThumbnailRibbonItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView dotImageView;

  @NonNull
  public final ImageView removeImageView;

  @NonNull
  public final ProgressBar spinner;

  @NonNull
  public final ImageView thumbnailImageView;

  private ComLivUiThumbnailRibbonItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView dotImageView, @NonNull ImageView removeImageView,
      @NonNull ProgressBar spinner, @NonNull ImageView thumbnailImageView) {
    this.rootView = rootView;
    this.dotImageView = dotImageView;
    this.removeImageView = removeImageView;
    this.spinner = spinner;
    this.thumbnailImageView = thumbnailImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiThumbnailRibbonItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiThumbnailRibbonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false keeps the returned view as the item root, with only layout params
    // taken from parent. The optional addView then needs a non-null parent.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_thumbnail_ribbon_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiThumbnailRibbonItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run dot, remove, spinner, thumbnail, and each null exits the block with id still set
    // to that view. For instance, with the dot and remove images present but no spinner, id is
    // R.id.spinner. The thumbnail is then never searched.
    missingId: {
      id = R.id.dotImageView;
      ImageView dotImageView = (ImageView) rootView.findViewById(id);
      if (dotImageView == null) {
        break missingId;
      }

      id = R.id.removeImageView;
      ImageView removeImageView = (ImageView) rootView.findViewById(id);
      if (removeImageView == null) {
        break missingId;
      }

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

      // All four views are non-null here. The cast still throws ClassCastException if the root is
      // not a ConstraintLayout.
      return new ComLivUiThumbnailRibbonItemBinding((ConstraintLayout) rootView, dotImageView,
          removeImageView, spinner, thumbnailImageView);
    }
    // getResourceName turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
