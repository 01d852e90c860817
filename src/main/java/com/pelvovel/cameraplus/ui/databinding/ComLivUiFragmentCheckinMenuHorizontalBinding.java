/*
 * Gives typed access to the horizontal check-in menu layout, a ConstraintLayout root holding one
 * required RecyclerView. inflate builds the tree and bind looks up the RecyclerView; bind throws
 * if it is missing and otherwise wraps both the root and the list.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentCheckinMenuHorizontalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView checkinMenuRecyclerView;

  private ComLivUiFragmentCheckinMenuHorizontalBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView checkinMenuRecyclerView) {
    this.rootView = rootView;
    this.checkinMenuRecyclerView = checkinMenuRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentCheckinMenuHorizontalBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentCheckinMenuHorizontalBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that the returned View is the layout root. Attaching to the
    // parent happens afterwards, and it needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_checkin_menu_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentCheckinMenuHorizontalBinding bind(@NonNull View rootView) {
    // With only one view to find, a single null check replaces the labeled block. The message
    // still carries the resource name of the missing ID.
    int id = R.id.checkinMenuRecyclerView;
    RecyclerView checkinMenuRecyclerView = (RecyclerView) rootView.findViewById(id);
    if (checkinMenuRecyclerView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The root must be a ConstraintLayout, or this cast throws ClassCastException.
    return new ComLivUiFragmentCheckinMenuHorizontalBinding((ConstraintLayout) rootView,
        checkinMenuRecyclerView);
  }
}
