/*
 * Wraps a gallery media item layout holding a zoomable image view and a play button. inflate loads
 * the layout and passes its root to bind, which finds both views, casts them and builds the
 * binding, or throws a NullPointerException naming the missing id.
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
import com.pelvovel.cameraplus.ui.gallery.ZoomImageView;

/**
 * Binds com_pelvovel_ui_gallery_media_item. The image view must be the app's ZoomImageView, not a plain
 * ImageView.
 */
public final class ComLivUiGalleryMediaItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ZoomImageView mediaImageView;

  @NonNull
  public final ImageButton playButton;

  private ComLivUiGalleryMediaItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ZoomImageView mediaImageView, @NonNull ImageButton playButton) {
    this.rootView = rootView;
    this.mediaImageView = mediaImageView;
    this.playButton = playButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiGalleryMediaItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument form with no parent: the result is detached and its root
    // has no parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiGalleryMediaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.com_pelvovel_ui_gallery_media_item, parent, false);
    // Attaching is done here rather than by the inflater, and needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiGalleryMediaItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.mediaImageView;
      // A view with this id whose class is not ZoomImageView or a subclass makes this cast throw
      // ClassCastException, not the missing-view exception.
      ZoomImageView mediaImageView = (ZoomImageView) rootView.findViewById(id);
      if (mediaImageView == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageButton playButton = (ImageButton) rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a wrong root type surfaces last.
      return new ComLivUiGalleryMediaItemBinding((ConstraintLayout) rootView, mediaImageView,
          playButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
