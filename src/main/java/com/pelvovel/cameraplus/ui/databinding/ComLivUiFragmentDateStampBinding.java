/*
 * Gives typed access to the date stamp layout: a ConstraintLayout root with one required
 * ImageView. bind throws if that view is absent; otherwise it keeps both the root and the image.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentDateStampBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  private ComLivUiFragmentDateStampBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentDateStampBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentDateStampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's root, which bind needs. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_date_stamp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentDateStampBinding bind(@NonNull View rootView) {
    // This is a direct single lookup. A missing imageView raises a NullPointerException carrying
    // its resource name, and no instance is created.
    int id = R.id.imageView;
    ImageView imageView = (ImageView) rootView.findViewById(id);
    if (imageView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The cast assumes the layout's top view is a ConstraintLayout.
    return new ComLivUiFragmentDateStampBinding((ConstraintLayout) rootView, imageView);
  }
}
