/*
 * Exposes the thumbnail menu layout's loading indicator and thumbnail list as typed fields. The
 * one-argument inflate delegates to the three-argument form, which inflates without attaching,
 * optionally adds the root to parent, then calls bind; bind resolves both ids under the root or
 * throws a NullPointerException naming the first absent one.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * Binds com_pelvovel_ui_fragment_thumbnail_menu: a loading indicator and a RecyclerView under a
 * ConstraintLayout root.
 */
public final class ComLivUiFragmentThumbnailMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView loadingIndicator;

  @NonNull
  public final RecyclerView thumbnailRecyclerView;

  private ComLivUiFragmentThumbnailMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView loadingIndicator, @NonNull RecyclerView thumbnailRecyclerView) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
    this.thumbnailRecyclerView = thumbnailRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentThumbnailMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's own layout attributes get no LayoutParams from a
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentThumbnailMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_thumbnail_menu, parent, false);
    // The added root is the same object later passed to bind, so the returned binding refers to
    // the attached view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentThumbnailMenuBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.loadingIndicator;
      // findViewById covers the root and every descendant, so the indicator need not be a direct
      // child.
      ImageView loadingIndicator = (ImageView) rootView.findViewById(id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.thumbnailRecyclerView;
      RecyclerView thumbnailRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (thumbnailRecyclerView == null) {
        break missingId;
      }

      // Both views were found; the root must still be a ConstraintLayout or this cast throws
      // ClassCastException.
      return new ComLivUiFragmentThumbnailMenuBinding((ConstraintLayout) rootView, loadingIndicator,
          thumbnailRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
