/*
 * Gives typed access to the gallery edit bottom bar layout, a ConstraintLayout holding a date
 * stamp button and a share button. inflate creates the tree and hands its root to bind, which
 * finds both buttons by ID. bind returns an instance only when both are present and otherwise
 * throws, naming the first missing ID.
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

public final class ComLivUiFragmentGalleryEditBottomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton dateStampButton;

  @NonNull
  public final ImageButton shareButton;

  private ComLivUiFragmentGalleryEditBottomBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton dateStampButton, @NonNull ImageButton shareButton) {
    this.rootView = rootView;
    this.dateStampButton = dateStampButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentGalleryEditBottomBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload leaves the root unattached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentGalleryEditBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching is done separately because inflating
    // with attach set would return the parent instead of this layout's root.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_gallery_edit_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentGalleryEditBottomBinding bind(@NonNull View rootView) {
    int id;
    // dateStampButton is checked first. A break leaves id at the ID that failed, so if both
    // buttons are missing the message names dateStampButton.
    missingId: {
      id = R.id.dateStampButton;
      ImageButton dateStampButton = (ImageButton) rootView.findViewById(id);
      if (dateStampButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = (ImageButton) rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      // This line is reached only after both lookups succeed. The cast then requires the root to
      // be a ConstraintLayout.
      return new ComLivUiFragmentGalleryEditBottomBinding((ConstraintLayout) rootView,
          dateStampButton, shareButton);
    }
    // getResourceName turns the failing numeric ID into a readable resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
