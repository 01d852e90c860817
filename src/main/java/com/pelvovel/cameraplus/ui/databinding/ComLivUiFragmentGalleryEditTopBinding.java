/*
 * Gives typed access to the gallery edit top bar layout: a ConstraintLayout root with an exit
 * button and a save button. Both inflate overloads end in bind. bind looks up the two buttons by
 * ID and either returns an instance holding all three views or throws a NullPointerException for
 * the first button it cannot find.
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

public final class ComLivUiFragmentGalleryEditTopBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton exitButton;

  @NonNull
  public final ImageButton saveButton;

  private ComLivUiFragmentGalleryEditTopBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton exitButton, @NonNull ImageButton saveButton) {
    this.rootView = rootView;
    this.exitButton = exitButton;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentGalleryEditTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentGalleryEditTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the layout root comes back rather than the parent. A true
    // attachToParent requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_gallery_edit_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentGalleryEditTopBinding bind(@NonNull View rootView) {
    int id;
    // exitButton is looked up before saveButton. Breaking out with id unchanged lets the code
    // after the block report whichever of the two failed first.
    missingId: {
      id = R.id.exitButton;
      ImageButton exitButton = (ImageButton) rootView.findViewById(id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      ImageButton saveButton = (ImageButton) rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so any other root type throws ClassCastException
      // here.
      return new ComLivUiFragmentGalleryEditTopBinding((ConstraintLayout) rootView, exitButton,
          saveButton);
    }
    // Control reaches this line only through a break. The missing view's resource name becomes the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
