/*
 * Gives typed access to the search screen layout: a toggle switch, a suggestion text field inside
 * an input layout, a hint text, a fragment container and a card. Both inflate overloads end in
 * bind, which looks up each id under the root, casts each result to its field type and hands them
 * to the private constructor. If any lookup returns null, bind throws a NullPointerException
 * carrying that id's resource name instead of returning a partial binding. The root view stays
 * private and is read through getRoot.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.search.SearchSuggestionAutoCompleteTextView;

/**
 * Holds the root and the six id-bearing views of the com_pelvovel_ui_fragment_search layout. Instances
 * come only from bind, so every field is non-null once constructed.
 */
public final class ComLivUiFragmentSearchBinding implements ViewBinding {
  /**
   * Private so callers reach it only through getRoot, whose ConstraintLayout return type relies on
   * the cast in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchCompat enableSmartSearchSwitch;

  /**
   * Declared as the app's own suggestion view, so bind throws ClassCastException if the layout
   * gives this id to a plain text field.
   */
  @NonNull
  public final SearchSuggestionAutoCompleteTextView searchEditText;

  @NonNull
  public final TextInputLayout searchTextInputLayout;

  @NonNull
  public final TextView smartSearchHintTextView;

  @NonNull
  public final FragmentContainerView thumbnailMenuFragmentContainer;

  @NonNull
  public final CardView transitionsContainer;

  private ComLivUiFragmentSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat enableSmartSearchSwitch,
      @NonNull SearchSuggestionAutoCompleteTextView searchEditText,
      @NonNull TextInputLayout searchTextInputLayout, @NonNull TextView smartSearchHintTextView,
      @NonNull FragmentContainerView thumbnailMenuFragmentContainer,
      @NonNull CardView transitionsContainer) {
    this.rootView = rootView;
    this.enableSmartSearchSwitch = enableSmartSearchSwitch;
    this.searchEditText = searchEditText;
    this.searchTextInputLayout = searchTextInputLayout;
    this.smartSearchHintTextView = smartSearchHintTextView;
    this.thumbnailMenuFragmentContainer = thumbnailMenuFragmentContainer;
    this.transitionsContainer = transitionsContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches by itself here; parent only lends LayoutParams to the root, and
    // attaching happens below on request. Passing attachToParent true requires a non-null parent,
    // since addView is called on it directly.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentSearchBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    // Lookups follow field order, so with several views absent only the earliest is reported: a
    // layout missing both searchEditText and transitionsContainer gets a message naming
    // searchEditText.
    missingId: {
      id = R.id.enableSmartSearchSwitch;
      SwitchCompat enableSmartSearchSwitch = (SwitchCompat) rootView.findViewById(id);
      if (enableSmartSearchSwitch == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      SearchSuggestionAutoCompleteTextView searchEditText =
          (SearchSuggestionAutoCompleteTextView) rootView.findViewById(id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.searchTextInputLayout;
      TextInputLayout searchTextInputLayout = (TextInputLayout) rootView.findViewById(id);
      if (searchTextInputLayout == null) {
        break missingId;
      }

      id = R.id.smartSearchHintTextView;
      TextView smartSearchHintTextView = (TextView) rootView.findViewById(id);
      if (smartSearchHintTextView == null) {
        break missingId;
      }

      id = R.id.thumbnailMenuFragmentContainer;
      FragmentContainerView thumbnailMenuFragmentContainer =
          (FragmentContainerView) rootView.findViewById(id);
      if (thumbnailMenuFragmentContainer == null) {
        break missingId;
      }

      id = R.id.transitionsContainer;
      CardView transitionsContainer = (CardView) rootView.findViewById(id);
      if (transitionsContainer == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the root cast throws ClassCastException if the
      // layout's top view is not a ConstraintLayout.
      return new ComLivUiFragmentSearchBinding((ConstraintLayout) rootView, enableSmartSearchSwitch,
          searchEditText, searchTextInputLayout, smartSearchHintTextView,
          thumbnailMenuFragmentContainer, transitionsContainer);
    }
    // id still holds the lookup that failed, and getResourceName turns it into the
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
