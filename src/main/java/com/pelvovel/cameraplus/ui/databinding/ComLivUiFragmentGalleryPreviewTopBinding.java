/*
 * Holds the views of the gallery preview top bar layout, a ConstraintLayout root with back, info
 * and photo library image buttons. Callers get an instance from inflate, which builds the tree
 * from the layout resource and calls bind, or from bind on an existing tree. bind resolves all
 * three buttons by ID before the private constructor runs, so the fields are never null.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentGalleryPreviewTopBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageButton infoButton;

  @NonNull
  public final ImageButton photoLibraryButton;

  private ComLivUiFragmentGalleryPreviewTopBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull ImageButton infoButton,
      @NonNull ImageButton photoLibraryButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.infoButton = infoButton;
    this.photoLibraryButton = photoLibraryButton;
  }

  /**
   * Returns the same root view that was passed to bind; this is the object to attach to a view
   * hierarchy.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentGalleryPreviewTopBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentGalleryPreviewTopBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; the inflater itself never attaches the root.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_gallery_preview_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentGalleryPreviewTopBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      // Each lookup overwrites id before it searches, so after a break id names the view that was
      // not found. With infoButton missing, the message ends in its resource name and
      // photoLibraryButton is skipped.
      id = R.id.infoButton;
      ImageButton infoButton = rootView.findViewById(id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.photoLibraryButton;
      ImageButton photoLibraryButton = rootView.findViewById(id);
      if (photoLibraryButton == null) {
        break missingId;
      }

      return new ComLivUiFragmentGalleryPreviewTopBinding((ConstraintLayout) rootView, backButton,
          infoButton, photoLibraryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
