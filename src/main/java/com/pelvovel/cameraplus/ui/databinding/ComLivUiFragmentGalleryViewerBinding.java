/*
 * Binds the gallery viewer layout, a ConstraintLayout root holding buttons, a constraint Barrier,
 * a FragmentContainerView and a ViewPager2, to typed final fields. inflate builds the tree from
 * the layout resource and delegates to bind. bind looks up all eight views in a fixed order and
 * throws on the first one missing, so every field of a constructed instance refers to a view found
 * under the root. The fields are assigned once and never replaced, so a binding stays tied to the
 * one tree it was built from.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentGalleryViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button albumsButton;

  @NonNull
  public final ImageButton backButton;

  /**
   * The Barrier is a layout helper rather than a visible widget, but it still has an ID and is
   * required like the others.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Button photosButton;

  @NonNull
  public final ImageButton recordButton;

  /**
   * Only the container view is held; this class does not add or look up any fragment inside it.
   */
  @NonNull
  public final FragmentContainerView recordFragmentContainer;

  @NonNull
  public final Button selectButton;

  @NonNull
  public final ViewPager2 viewPager;

  private ComLivUiFragmentGalleryViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button albumsButton, @NonNull ImageButton backButton, @NonNull Barrier barrier,
      @NonNull Button photosButton, @NonNull ImageButton recordButton,
      @NonNull FragmentContainerView recordFragmentContainer, @NonNull Button selectButton,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.albumsButton = albumsButton;
    this.backButton = backButton;
    this.barrier = barrier;
    this.photosButton = photosButton;
    this.recordButton = recordButton;
    this.recordFragmentContainer = recordFragmentContainer;
    this.selectButton = selectButton;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentGalleryViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentGalleryViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the same bind path handles both cases. When parent is
    // given, it supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_gallery_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentGalleryViewerBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block and is reported by its ID.
    int id;
    // Views are checked in the order of the constructor's parameters, and the first miss stops the
    // search.
    missingId: {
      id = R.id.albumsButton;
      Button albumsButton = rootView.findViewById(id);
      if (albumsButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.photosButton;
      Button photosButton = rootView.findViewById(id);
      if (photosButton == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageButton recordButton = rootView.findViewById(id);
      if (recordButton == null) {
        break missingId;
      }

      // findViewById searches the root and all its descendants, so these views may sit at any
      // depth. A view whose class differs from the declared type fails with ClassCastException at
      // the assignment instead of reaching the null check.
      id = R.id.recordFragmentContainer;
      FragmentContainerView recordFragmentContainer = rootView.findViewById(id);
      if (recordFragmentContainer == null) {
        break missingId;
      }

      id = R.id.selectButton;
      Button selectButton = rootView.findViewById(id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      return new ComLivUiFragmentGalleryViewerBinding((ConstraintLayout) rootView, albumsButton,
          backButton, barrier, photosButton, recordButton, recordFragmentContainer, selectButton,
          viewPager);
    }
    // getResourceName gives the full package:type/name form of the ID, which is appended to the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
