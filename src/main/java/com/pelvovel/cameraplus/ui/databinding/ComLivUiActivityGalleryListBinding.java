/*
 * Binds the gallery list layout's views to typed fields in one pass. Both inflate overloads
 * inflate without attaching, add the root to the parent themselves when asked, and then call bind.
 * bind looks each view up by id in a fixed order and either builds the binding or throws on the
 * first id not found.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;

/**
 * View binding for com_pelvovel_ui_activity_gallery_list. All seven views are required, so bind throws
 * if any one is absent.
 */
public final class ComLivUiActivityGalleryListBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the passed view to ConstraintLayout, so a root of another type
   * throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView audioTagRecordContainer;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final FragmentContainerView fragmentContainerView;

  @NonNull
  public final ImageButton recordButton;

  @NonNull
  public final Button selectButton;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private, so instances come only from bind, which has checked every field for null.
   */
  private ComLivUiActivityGalleryListBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView audioTagRecordContainer, @NonNull ImageButton backButton,
      @NonNull Barrier barrier, @NonNull FragmentContainerView fragmentContainerView,
      @NonNull ImageButton recordButton, @NonNull Button selectButton,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.audioTagRecordContainer = audioTagRecordContainer;
    this.backButton = backButton;
    this.barrier = barrier;
    this.fragmentContainerView = fragmentContainerView;
    this.recordButton = recordButton;
    this.selectButton = selectButton;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiActivityGalleryListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiActivityGalleryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToParent false lets a non-null parent supply layout params while attaching
    // happens only below; attachToParent true with a null parent throws a NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_activity_gallery_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiActivityGalleryListBinding bind(@NonNull View rootView) {
    // id always holds the id last looked up, so after a break it names the missing view.
    int id;
    // Each lookup breaks out of this labelled block on null, and only reaching the end returns a
    // binding, so no later view is searched once one is missing.
    missingId: {
      id = R.id.audioTagRecordContainer;
      FragmentContainerView audioTagRecordContainer = rootView.findViewById(id);
      if (audioTagRecordContainer == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.fragmentContainerView;
      FragmentContainerView fragmentContainerView = rootView.findViewById(id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageButton recordButton = rootView.findViewById(id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.selectButton;
      Button selectButton = rootView.findViewById(id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      return new ComLivUiActivityGalleryListBinding((ConstraintLayout) rootView,
          audioTagRecordContainer, backButton, barrier, fragmentContainerView, recordButton,
          selectButton, titleTextView);
    }
    // getResourceName turns the numeric id back into its resource name for the message, e.g.
    // naming recordButton when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
