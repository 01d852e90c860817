/*
 * Wraps the search suggestion header layout, giving typed access to its root, a clear-history
 * button and a text view. inflate creates the tree and passes it to bind. bind finds both children
 * in a fixed order and reports the first one absent as a NullPointerException. A caller that
 * already holds an inflated header can call bind directly.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiItemSearchSuggestionHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button clearHistoryButton;

  @NonNull
  public final TextView suggestionTextView;

  private ComLivUiItemSearchSuggestionHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button clearHistoryButton, @NonNull TextView suggestionTextView) {
    this.rootView = rootView;
    this.clearHistoryButton = clearHistoryButton;
    this.suggestionTextView = suggestionTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiItemSearchSuggestionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiItemSearchSuggestionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the returned root is the header itself. When
    // attachToParent is true, addView does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_item_search_suggestion_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiItemSearchSuggestionHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked button first, then text view. If both are missing, id still holds
    // R.id.clearHistoryButton when the block is left, so the message names only the button.
    missingId: {
      id = R.id.clearHistoryButton;
      Button clearHistoryButton = (Button) rootView.findViewById(id);
      if (clearHistoryButton == null) {
        break missingId;
      }

      id = R.id.suggestionTextView;
      TextView suggestionTextView = (TextView) rootView.findViewById(id);
      if (suggestionTextView == null) {
        break missingId;
      }

      // Reached only when both lookups returned views. The cast to ConstraintLayout throws if the
      // header's root is another view type.
      return new ComLivUiItemSearchSuggestionHeaderBinding((ConstraintLayout) rootView,
          clearHistoryButton, suggestionTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
