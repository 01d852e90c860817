/*
 * Binds the media viewer layout, a ConstraintLayout root holding a single ControllableViewPager,
 * to a final field. inflate creates the tree from the layout resource and passes it to bind. bind
 * finds the pager by ID and throws NullPointerException naming that ID if it is absent.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.gallery.ControllableViewPager;

public final class ComLivUiFragmentMediaViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as ControllableViewPager, so the view with this ID must be that class or a subclass;
   * otherwise the lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final ControllableViewPager mediaViewPager;

  private ComLivUiFragmentMediaViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ControllableViewPager mediaViewPager) {
    this.rootView = rootView;
    this.mediaViewPager = mediaViewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentMediaViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentMediaViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_media_viewer, parent, false);
    // Attaching needs a non-null parent; the default overload passes null and false, which leaves
    // the root detached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentMediaViewerBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.mediaViewPager;
      ControllableViewPager mediaViewPager = rootView.findViewById(id);
      if (mediaViewPager == null) {
        break missingId;
      }

      // The root itself is cast to ConstraintLayout and kept for getRoot.
      return new ComLivUiFragmentMediaViewerBinding((ConstraintLayout) rootView, mediaViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
