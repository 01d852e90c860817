/*
 * Gives typed access to the check-in sheet layout, whose root is a CoordinatorLayout. bind
 * resolves twelve required views: containers, a close button, a constraint Barrier, a TabLayout, a
 * ViewPager, and a group of time travel views that includes a Switch, an icon and date and
 * location labels. Both inflate overloads end in bind, so every construction path runs the same
 * checks. A returned instance holds non-null references to all twelve, and the final fields keep
 * them bound to that one tree.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvovel.cameraplus.ui.R;

public final class ComLivUiFragmentCheckInSheetBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  /**
   * Barrier is a ConstraintLayout helper that positions other views and draws nothing. It is still
   * looked up and required like any other view, so removing it from the layout makes bind throw.
   */
  @NonNull
  public final Barrier locationBarrier;

  @NonNull
  public final ConstraintLayout menuContainer;

  @NonNull
  public final ConstraintLayout sheetContainer;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ConstraintLayout timeTravelContainer;

  @NonNull
  public final TextView timeTravelDateTextView;

  @NonNull
  public final ImageView timeTravelIconImageView;

  @NonNull
  public final TextView timeTravelLocationTextView;

  /**
   * The type here is the platform android.widget.Switch, not a compat or Material switch. The
   * layout must declare that exact class or a subclass of it, or the cast in bind fails.
   */
  @NonNull
  public final Switch timeTravelSwitch;

  @NonNull
  public final TextView timeTravelTextView;

  @NonNull
  public final ViewPager viewPager;

  private ComLivUiFragmentCheckInSheetBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton closeButton, @NonNull Barrier locationBarrier,
      @NonNull ConstraintLayout menuContainer, @NonNull ConstraintLayout sheetContainer,
      @NonNull TabLayout tabLayout, @NonNull ConstraintLayout timeTravelContainer,
      @NonNull TextView timeTravelDateTextView, @NonNull ImageView timeTravelIconImageView,
      @NonNull TextView timeTravelLocationTextView, @NonNull Switch timeTravelSwitch,
      @NonNull TextView timeTravelTextView, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.locationBarrier = locationBarrier;
    this.menuContainer = menuContainer;
    this.sheetContainer = sheetContainer;
    this.tabLayout = tabLayout;
    this.timeTravelContainer = timeTravelContainer;
    this.timeTravelDateTextView = timeTravelDateTextView;
    this.timeTravelIconImageView = timeTravelIconImageView;
    this.timeTravelLocationTextView = timeTravelLocationTextView;
    this.timeTravelSwitch = timeTravelSwitch;
    this.timeTravelTextView = timeTravelTextView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentCheckInSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload yields an unattached root with no parent layout params, for callers that add
    // the view themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentCheckInSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false for attach, so it returns the CoordinatorLayout root
    // rather than the parent. Attaching is done below with addView, which throws when
    // attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_check_in_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentCheckInSheetBinding bind(@NonNull View rootView) {
    int id;
    // The twelve lookups run in field order. The first null result breaks out of the block with id
    // still set to that view's ID, and the code after the block uses that ID to report exactly
    // which view is missing. For example, if only timeTravelSwitch is absent, the first nine
    // lookups succeed, the tenth breaks, and the message names timeTravelSwitch.
    missingId: {
      id = R.id.closeButton;
      ImageButton closeButton = (ImageButton) rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.locationBarrier;
      // findViewById searches the root and all of its descendants, so the Barrier may sit inside a
      // nested ConstraintLayout such as sheetContainer and still be found.
      Barrier locationBarrier = (Barrier) rootView.findViewById(id);
      if (locationBarrier == null) {
        break missingId;
      }

      id = R.id.menuContainer;
      ConstraintLayout menuContainer = (ConstraintLayout) rootView.findViewById(id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.sheetContainer;
      ConstraintLayout sheetContainer = (ConstraintLayout) rootView.findViewById(id);
      if (sheetContainer == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = (TabLayout) rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.timeTravelContainer;
      ConstraintLayout timeTravelContainer = (ConstraintLayout) rootView.findViewById(id);
      if (timeTravelContainer == null) {
        break missingId;
      }

      id = R.id.timeTravelDateTextView;
      TextView timeTravelDateTextView = (TextView) rootView.findViewById(id);
      if (timeTravelDateTextView == null) {
        break missingId;
      }

      id = R.id.timeTravelIconImageView;
      ImageView timeTravelIconImageView = (ImageView) rootView.findViewById(id);
      if (timeTravelIconImageView == null) {
        break missingId;
      }

      id = R.id.timeTravelLocationTextView;
      TextView timeTravelLocationTextView = (TextView) rootView.findViewById(id);
      if (timeTravelLocationTextView == null) {
        break missingId;
      }

      id = R.id.timeTravelSwitch;
      Switch timeTravelSwitch = (Switch) rootView.findViewById(id);
      if (timeTravelSwitch == null) {
        break missingId;
      }

      id = R.id.timeTravelTextView;
      TextView timeTravelTextView = (TextView) rootView.findViewById(id);
      if (timeTravelTextView == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = (ViewPager) rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout only after every child is found. A layout with a
      // different root type fails here with ClassCastException, not with the missing-view error.
      return new ComLivUiFragmentCheckInSheetBinding((CoordinatorLayout) rootView, closeButton,
          locationBarrier, menuContainer, sheetContainer, tabLayout, timeTravelContainer,
          timeTravelDateTextView, timeTravelIconImageView, timeTravelLocationTextView,
          timeTravelSwitch, timeTravelTextView, viewPager);
    }
    // This code runs only after a break from the labeled block. The resource name of the first
    // missing ID becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
