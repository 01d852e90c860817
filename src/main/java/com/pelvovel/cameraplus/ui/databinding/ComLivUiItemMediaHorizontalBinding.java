/*
 * Wraps the horizontal media item layout so callers get its root and four child views as typed,
 * non-null fields. Either inflate overload builds the view tree and passes it to bind. bind looks
 * up each required child by id and throws a NullPointerException naming the first id it cannot
 * find. It can also be called on a tree inflated elsewhere.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiItemMediaHorizontalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView audioTagImageView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView mediaImageView;

  private ComLivUiItemMediaHorizontalBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView audioTagImageView, @NonNull Barrier barrier, @NonNull CheckBox checkBox,
      @NonNull ImageView mediaImageView) {
    this.rootView = rootView;
    this.audioTagImageView = audioTagImageView;
    this.barrier = barrier;
    this.checkBox = checkBox;
    this.mediaImageView = mediaImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemMediaHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemMediaHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given, so the parent only supplies layout params
    // and the layout's own root is returned rather than the parent. If attachToParent is true,
    // parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_media_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemMediaHorizontalBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last id searched, so a break reports the first missing view. For example, if
    // checkBox is absent, id is left at R.id.checkBox and mediaImageView is never looked up.
    missingId: {
      id = R.id.audioTagImageView;
      ImageView audioTagImageView = (ImageView) rootView.findViewById(id);
      if (audioTagImageView == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = (Barrier) rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = (CheckBox) rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.mediaImageView;
      ImageView mediaImageView = (ImageView) rootView.findViewById(id);
      if (mediaImageView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, even when every
      // child was found.
      return new ComLivUiItemMediaHorizontalBinding((ConstraintLayout) rootView, audioTagImageView,
          barrier, checkBox, mediaImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
