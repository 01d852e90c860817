/*
 * Binds the wide album item layout: a count text, two images and a name text. bind resolves the
 * four ids in the order count, first image, second image, name, and either returns a binding
 * holding all of them or throws a NullPointerException naming the first one it could not find;
 * both inflate overloads inflate the layout and then call bind.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * Binds com_pelvovel_ui_item_album_wide, which needs two image views where the narrow album item has
 * one.
 */
public final class ComLivUiItemAlbumWideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView countTextView;

  /**
   * Distinct from imageView2 only by id; both casts are to ImageView, so swapping the ids in the
   * layout would swap which image each field holds without any error.
   */
  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView nameTextView;

  private ComLivUiItemAlbumWideBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView countTextView, @NonNull ImageView imageView1,
      @NonNull ImageView imageView2, @NonNull TextView nameTextView) {
    this.rootView = rootView;
    this.countTextView = countTextView;
    this.imageView1 = imageView1;
    this.imageView2 = imageView2;
    this.nameTextView = nameTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemAlbumWideBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is not attached and gets no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemAlbumWideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_album_wide, parent, false);
    if (attachToParent) {
      // Runs before bind, so the root is already in parent when bind validates its children.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemAlbumWideBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.countTextView;
      TextView countTextView = (TextView) rootView.findViewById(id);
      if (countTextView == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = (ImageView) rootView.findViewById(id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = (ImageView) rootView.findViewById(id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = (TextView) rootView.findViewById(id);
      if (nameTextView == null) {
        break missingId;
      }

      return new ComLivUiItemAlbumWideBinding((ConstraintLayout) rootView, countTextView,
          imageView1, imageView2, nameTextView);
    }
    // After a break, id holds the failed lookup, e.g. R.id.imageView2 when only the second image
    // is absent, and the message gives its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
