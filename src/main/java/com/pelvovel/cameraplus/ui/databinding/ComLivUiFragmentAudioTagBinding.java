/*
 * Gives typed access to the views of the audio tag fragment layout. The inflate overloads build
 * the view tree and pass its root to bind, which looks up four required child views by ID and
 * creates the object only when every one is found. The root must be a ConstraintLayout, and all
 * fields are final, so an instance stays tied to one inflated tree. Callers reach that tree's top
 * view through getRoot.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentAudioTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView durationTextView;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageButton toggleButton;

  @NonNull
  public final ConstraintLayout widgetContainer;

  private ComLivUiFragmentAudioTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView durationTextView, @NonNull ImageButton settingsButton,
      @NonNull ImageButton toggleButton, @NonNull ConstraintLayout widgetContainer) {
    this.rootView = rootView;
    this.durationTextView = durationTextView;
    this.settingsButton = settingsButton;
    this.toggleButton = toggleButton;
    this.widgetContainer = widgetContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentAudioTagBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container, and attaching it anywhere is
    // left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentAudioTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done separately below because inflating with attach set would return the parent, while bind
    // needs this layout's own root. If attachToParent is true, parent must not be null, or addView
    // throws.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_audio_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentAudioTagBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still holding that view's ID. The exception
    // below therefore names the first missing view, in the order durationTextView, settingsButton,
    // toggleButton, widgetContainer.
    missingId: {
      id = R.id.durationTextView;
      TextView durationTextView = (TextView) rootView.findViewById(id);
      if (durationTextView == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = (ImageButton) rootView.findViewById(id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.toggleButton;
      ImageButton toggleButton = (ImageButton) rootView.findViewById(id);
      if (toggleButton == null) {
        break missingId;
      }

      id = R.id.widgetContainer;
      ConstraintLayout widgetContainer = (ConstraintLayout) rootView.findViewById(id);
      if (widgetContainer == null) {
        break missingId;
      }

      return new ComLivUiFragmentAudioTagBinding((ConstraintLayout) rootView, durationTextView,
          settingsButton, toggleButton, widgetContainer);
    }
    // This line is reached only through a break. getResourceName turns the numeric ID into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
