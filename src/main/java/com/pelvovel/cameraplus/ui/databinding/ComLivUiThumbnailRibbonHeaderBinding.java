/*
 * Wraps the thumbnail ribbon header layout, giving a typed root and its one title text view.
 * inflate builds the tree and calls bind. bind checks the title exists and otherwise throws a
 * NullPointerException naming its resource.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiThumbnailRibbonHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView titleTextView;

  private ComLivUiThumbnailRibbonHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiThumbnailRibbonHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiThumbnailRibbonHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so its layout params still come from parent. The addView
    // below then attaches it when asked, and it throws on a null parent.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_thumbnail_ribbon_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiThumbnailRibbonHeaderBinding bind(@NonNull View rootView) {
    // One lookup means the id is fixed. The error branch can read it directly without tracking
    // which search failed.
    int id = R.id.titleTextView;
    TextView titleTextView = (TextView) rootView.findViewById(id);
    if (titleTextView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast assumes the header's top-level view is a ConstraintLayout and throws otherwise.
    return new ComLivUiThumbnailRibbonHeaderBinding((ConstraintLayout) rootView, titleTextView);
  }
}
