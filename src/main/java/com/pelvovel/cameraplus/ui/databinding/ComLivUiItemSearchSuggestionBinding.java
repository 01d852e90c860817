/*
 * Wraps the search suggestion item layout, exposing its ConstraintLayout root and one required
 * text view. inflate builds the tree and delegates to bind, which checks that the child exists
 * before constructing the wrapper.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiItemSearchSuggestionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView suggestionTextView;

  private ComLivUiItemSearchSuggestionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView suggestionTextView) {
    this.rootView = rootView;
    this.suggestionTextView = suggestionTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemSearchSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemSearchSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. Attaching happens through addView
    // below, so a null parent with attachToParent set to true fails there.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_search_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemSearchSuggestionBinding bind(@NonNull View rootView) {
    // With a single required child, no labeled block is needed; the error path sits inline in the
    // null check.
    int id = R.id.suggestionTextView;
    TextView suggestionTextView = (TextView) rootView.findViewById(id);
    if (suggestionTextView == null) {
      // The message carries the full resource name of the id, not its number, so a layout lacking
      // suggestionTextView is named directly.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a ConstraintLayout fails this cast after the lookup succeeds.
    return new ComLivUiItemSearchSuggestionBinding((ConstraintLayout) rootView, suggestionTextView);
  }
}
