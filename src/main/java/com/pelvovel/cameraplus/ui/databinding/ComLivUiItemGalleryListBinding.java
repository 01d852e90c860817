/*
 * Binds a gallery list item layout with an audio tag image, a constraint barrier, a checkbox, an
 * image and a text. Both inflate overloads inflate the layout and pass its root to bind, which
 * checks the five ids in declaration order, casts each found view and builds the binding; the
 * first id that findViewById cannot find aborts with a NullPointerException carrying its resource
 * name.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * Binds com_pelvovel_ui_item_gallery_list: a tag image, a barrier, a checkbox, an image and a text
 * under a ConstraintLayout root.
 */
public final class ComLivUiItemGalleryListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView audioTagImageView;

  /**
   * A Barrier is a helper that ConstraintLayout uses for positioning; it is still a View with an
   * id, so findViewById returns it like any other child.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView textView;

  private ComLivUiItemGalleryListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView audioTagImageView, @NonNull Barrier barrier,
      @NonNull CheckBox checkBox, @NonNull ImageView imageView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.audioTagImageView = audioTagImageView;
    this.barrier = barrier;
    this.checkBox = checkBox;
    this.imageView = imageView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemGalleryListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemGalleryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_gallery_list, parent, false);
    // A true attachToParent with a null parent fails at this addView, so callers that attach must
    // pass the container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemGalleryListBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.audioTagImageView;
      ImageView audioTagImageView = (ImageView) rootView.findViewById(id);
      if (audioTagImageView == null) {
        break missingId;
      }

      id = R.id.barrier;
      // The cast requires the androidx Barrier class; a view of another type under this id throws
      // ClassCastException.
      Barrier barrier = (Barrier) rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = (CheckBox) rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.imageView;
      // Same id constant as the album and check-in items, found only within this rootView's
      // subtree.
      ImageView imageView = (ImageView) rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = (TextView) rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      return new ComLivUiItemGalleryListBinding((ConstraintLayout) rootView, audioTagImageView,
          barrier, checkBox, imageView, textView);
    }
    // With checkBox absent, the first two checks pass, id is left at R.id.checkBox and the message
    // names it; imageView and textView are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
