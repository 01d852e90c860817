/*
 * Gives typed access to the audio tag settings layout, whose root is a LinearLayout holding two
 * required TextViews. inflate creates the tree and passes its root to bind. bind finds both
 * TextViews by ID and returns an instance only when both exist; otherwise it throws a
 * NullPointerException naming the first missing ID.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentAudioTagSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deleteTextView;

  @NonNull
  public final TextView recordTextView;

  private ComLivUiFragmentAudioTagSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deleteTextView, @NonNull TextView recordTextView) {
    this.rootView = rootView;
    this.deleteTextView = deleteTextView;
    this.recordTextView = recordTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentAudioTagSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentAudioTagSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation with attach false makes the inflater return the layout root, which bind requires.
    // Attaching is done afterwards with addView, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_audio_tag_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentAudioTagSettingsBinding bind(@NonNull View rootView) {
    int id;
    // deleteTextView is checked before recordTextView. If both are absent, the error names
    // deleteTextView, because id still holds its value at the break.
    missingId: {
      id = R.id.deleteTextView;
      TextView deleteTextView = (TextView) rootView.findViewById(id);
      if (deleteTextView == null) {
        break missingId;
      }

      id = R.id.recordTextView;
      TextView recordTextView = (TextView) rootView.findViewById(id);
      if (recordTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top view is of another type fails here
      // with ClassCastException.
      return new ComLivUiFragmentAudioTagSettingsBinding((LinearLayout) rootView, deleteTextView,
          recordTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
