/*
 * Gives typed access to the audio tag record fragment layout: a fragment container, a record
 * button, a stop button and a RecyclerView. Either inflate overload produces the root view and
 * hands it to bind. bind finds each view by ID beneath that root and throws on the first one it
 * cannot find, so a returned instance always holds non-null references to all four. getRoot
 * returns the ConstraintLayout the lookups started from.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentAudioTagRecordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView audioTagFragmentContainer;

  @NonNull
  public final ImageButton recordButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageButton stopButton;

  private ComLivUiFragmentAudioTagRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView audioTagFragmentContainer,
      @NonNull ImageButton recordButton, @NonNull RecyclerView recyclerView,
      @NonNull ImageButton stopButton) {
    this.rootView = rootView;
    this.audioTagFragmentContainer = audioTagFragmentContainer;
    this.recordButton = recordButton;
    this.recyclerView = recyclerView;
    this.stopButton = stopButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentAudioTagRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the same as inflating with a null parent and no attaching. The root is returned
    // loose and carries no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentAudioTagRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned View is always this layout's root and not the
    // parent. Attaching then happens through addView, which requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_audio_tag_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentAudioTagRecordBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, and each null result leaves id at the failing ID when control
    // breaks out of the block.
    missingId: {
      id = R.id.audioTagFragmentContainer;
      FragmentContainerView audioTagFragmentContainer = (FragmentContainerView) rootView.findViewById(id);
      if (audioTagFragmentContainer == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageButton recordButton = (ImageButton) rootView.findViewById(id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = (RecyclerView) rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageButton stopButton = (ImageButton) rootView.findViewById(id);
      if (stopButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout. Any other root type throws
      // ClassCastException here, even after all four views were found.
      return new ComLivUiFragmentAudioTagRecordBinding((ConstraintLayout) rootView,
          audioTagFragmentContainer, recordButton, recyclerView, stopButton);
    }
    // getResourceName converts the failing numeric ID into its resource name, so the message shows
    // a readable identifier rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
