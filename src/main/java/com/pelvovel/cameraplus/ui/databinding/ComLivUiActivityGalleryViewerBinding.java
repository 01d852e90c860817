/*
 * Binds the gallery viewer layout using an inflate-then-bind path. Inflation never attaches
 * directly, and bind either returns a binding or throws naming the missing id.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * View binding for com_pelvovel_ui_activity_gallery_viewer. Its only required child is
 * fragmentContainerView.
 */
public final class ComLivUiActivityGalleryViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainerView;

  private ComLivUiActivityGalleryViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView fragmentContainerView) {
    this.rootView = rootView;
    this.fragmentContainerView = fragmentContainerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiActivityGalleryViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not resolved against any container and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiActivityGalleryViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_activity_gallery_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiActivityGalleryViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragmentContainerView;
      FragmentContainerView fragmentContainerView = rootView.findViewById(id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      // Casting rootView to ConstraintLayout throws ClassCastException if the root is any other
      // type.
      return new ComLivUiActivityGalleryViewerBinding((ConstraintLayout) rootView,
          fragmentContainerView);
    }
    // Reached only after the break, so id still holds fragmentContainerView's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
