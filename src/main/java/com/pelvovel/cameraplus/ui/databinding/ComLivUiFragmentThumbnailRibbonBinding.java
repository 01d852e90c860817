/*
 * Holds the thumbnail ribbon layout's back button and its two separate lists, one for headers and
 * one for thumbnails. Creation always goes through bind, either directly on an existing view or
 * after one of the inflate overloads; bind checks backButton, then headerRecyclerView, then
 * thumbnailRecyclerView, and throws a NullPointerException with the resource name of the first
 * that is missing.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * Binds com_pelvovel_ui_fragment_thumbnail_ribbon. It shares the thumbnailRecyclerView id with the
 * thumbnail menu binding, which works because each bind searches only under its own root.
 */
public final class ComLivUiFragmentThumbnailRibbonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  /**
   * A second RecyclerView alongside thumbnailRecyclerView; the two fields differ only by id and
   * both casts are to RecyclerView, so swapping the ids in the layout would swap the fields
   * without any error.
   */
  @NonNull
  public final RecyclerView headerRecyclerView;

  @NonNull
  public final RecyclerView thumbnailRecyclerView;

  private ComLivUiFragmentThumbnailRibbonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull RecyclerView headerRecyclerView,
      @NonNull RecyclerView thumbnailRecyclerView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.headerRecyclerView = headerRecyclerView;
    this.thumbnailRecyclerView = thumbnailRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentThumbnailRibbonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentThumbnailRibbonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false; a non-null parent only supplies LayoutParams, and a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_thumbnail_ribbon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentThumbnailRibbonBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.backButton;
      // The cast throws ClassCastException if backButton is declared as a type that is not an
      // ImageButton.
      ImageButton backButton = (ImageButton) rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.headerRecyclerView;
      RecyclerView headerRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (headerRecyclerView == null) {
        break missingId;
      }

      id = R.id.thumbnailRecyclerView;
      RecyclerView thumbnailRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (thumbnailRecyclerView == null) {
        break missingId;
      }

      return new ComLivUiFragmentThumbnailRibbonBinding((ConstraintLayout) rootView, backButton,
          headerRecyclerView, thumbnailRecyclerView);
    }
    // Only reached through a break, so id names the failed lookup; with headerRecyclerView absent,
    // for example, the message carries its name and thumbnailRecyclerView is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
