/*
 * Binds the overlay editing layout to typed final fields: a ConstraintLayout root with text
 * styling buttons, a text field, an image view, two linear layouts, two constraint Groups, a
 * vertical seek bar with its wrapper, and a MotionView. inflate turns the layout resource into a
 * view tree and hands it to bind. bind looks up all fourteen views in a fixed order and aborts
 * with a NullPointerException naming the first absent ID. Only a fully resolved tree reaches the
 * private constructor, so callers may use every field without null checks.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.overlay.MotionView;
import com.pelvovel.cameraplus.ui.views.seekbar.VerticalSeekBar;
import com.pelvovel.cameraplus.ui.views.seekbar.VerticalSeekBarWrapper;

public final class ComLivUiFragmentOverlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonDone;

  @NonNull
  public final ImageButton buttonTextAlignment;

  @NonNull
  public final ImageButton buttonTextBackgroundColor;

  @NonNull
  public final ImageButton buttonTextColor;

  @NonNull
  public final ImageButton buttonTextFontStyle;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ImageView filterImageView;

  @NonNull
  public final LinearLayout freeFormTextEditorLayout;

  @NonNull
  public final LinearLayout freeFormTextStyleLayout;

  /**
   * A Group is a constraint helper that applies visibility to the views it references. The binding
   * only holds it; the layout decides which views it covers.
   */
  @NonNull
  public final Group groupFreeFormTextEditor;

  @NonNull
  public final Group groupFreeFormTextStyle;

  /**
   * The seek bar and its wrapper are bound as separate views, so both IDs must be present in the
   * layout.
   */
  @NonNull
  public final VerticalSeekBar seekBarTextSize;

  @NonNull
  public final VerticalSeekBarWrapper seekBarTextSizeWrapper;

  @NonNull
  public final MotionView stickerMotionView;

  /**
   * bind has already checked every argument for null, and the constructor only stores them.
   */
  private ComLivUiFragmentOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonDone, @NonNull ImageButton buttonTextAlignment,
      @NonNull ImageButton buttonTextBackgroundColor, @NonNull ImageButton buttonTextColor,
      @NonNull ImageButton buttonTextFontStyle, @NonNull EditText editText,
      @NonNull ImageView filterImageView, @NonNull LinearLayout freeFormTextEditorLayout,
      @NonNull LinearLayout freeFormTextStyleLayout, @NonNull Group groupFreeFormTextEditor,
      @NonNull Group groupFreeFormTextStyle, @NonNull VerticalSeekBar seekBarTextSize,
      @NonNull VerticalSeekBarWrapper seekBarTextSizeWrapper,
      @NonNull MotionView stickerMotionView) {
    this.rootView = rootView;
    this.buttonDone = buttonDone;
    this.buttonTextAlignment = buttonTextAlignment;
    this.buttonTextBackgroundColor = buttonTextBackgroundColor;
    this.buttonTextColor = buttonTextColor;
    this.buttonTextFontStyle = buttonTextFontStyle;
    this.editText = editText;
    this.filterImageView = filterImageView;
    this.freeFormTextEditorLayout = freeFormTextEditorLayout;
    this.freeFormTextStyleLayout = freeFormTextStyleLayout;
    this.groupFreeFormTextEditor = groupFreeFormTextEditor;
    this.groupFreeFormTextStyle = groupFreeFormTextStyle;
    this.seekBarTextSize = seekBarTextSize;
    this.seekBarTextSizeWrapper = seekBarTextSizeWrapper;
    this.stickerMotionView = stickerMotionView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiFragmentOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiFragmentOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the root by hand means inflate always returns the layout root
    // and never the parent. bind relies on this, because it casts the result to ConstraintLayout.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_fragment_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiFragmentOverlayBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block and is reported by its ID.
    int id;
    // With fourteen lookups, a bad layout produces one exception that names only the first gap.
    // For example, if both editText and stickerMotionView are missing, only editText is reported;
    // after that is fixed, the next bind surfaces stickerMotionView.
    missingId: {
      id = R.id.buttonDone;
      Button buttonDone = rootView.findViewById(id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.buttonTextAlignment;
      ImageButton buttonTextAlignment = rootView.findViewById(id);
      if (buttonTextAlignment == null) {
        break missingId;
      }

      id = R.id.buttonTextBackgroundColor;
      ImageButton buttonTextBackgroundColor = rootView.findViewById(id);
      if (buttonTextBackgroundColor == null) {
        break missingId;
      }

      id = R.id.buttonTextColor;
      ImageButton buttonTextColor = rootView.findViewById(id);
      if (buttonTextColor == null) {
        break missingId;
      }

      id = R.id.buttonTextFontStyle;
      ImageButton buttonTextFontStyle = rootView.findViewById(id);
      if (buttonTextFontStyle == null) {
        break missingId;
      }

      // editText must be an EditText or a subclass. A view of another type with this ID throws
      // ClassCastException at the assignment, not the missing-view error below.
      id = R.id.editText;
      EditText editText = rootView.findViewById(id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.filterImageView;
      ImageView filterImageView = rootView.findViewById(id);
      if (filterImageView == null) {
        break missingId;
      }

      id = R.id.freeFormTextEditorLayout;
      LinearLayout freeFormTextEditorLayout = rootView.findViewById(id);
      if (freeFormTextEditorLayout == null) {
        break missingId;
      }

      id = R.id.freeFormTextStyleLayout;
      LinearLayout freeFormTextStyleLayout = rootView.findViewById(id);
      if (freeFormTextStyleLayout == null) {
        break missingId;
      }

      id = R.id.groupFreeFormTextEditor;
      Group groupFreeFormTextEditor = rootView.findViewById(id);
      if (groupFreeFormTextEditor == null) {
        break missingId;
      }

      id = R.id.groupFreeFormTextStyle;
      Group groupFreeFormTextStyle = rootView.findViewById(id);
      if (groupFreeFormTextStyle == null) {
        break missingId;
      }

      id = R.id.seekBarTextSize;
      VerticalSeekBar seekBarTextSize = rootView.findViewById(id);
      if (seekBarTextSize == null) {
        break missingId;
      }

      id = R.id.seekBarTextSizeWrapper;
      VerticalSeekBarWrapper seekBarTextSizeWrapper = rootView.findViewById(id);
      if (seekBarTextSizeWrapper == null) {
        break missingId;
      }

      // stickerMotionView is the last lookup, so reaching the return means all fourteen views were
      // found under rootView.
      id = R.id.stickerMotionView;
      MotionView stickerMotionView = rootView.findViewById(id);
      if (stickerMotionView == null) {
        break missingId;
      }

      // The root view passed in is cast here, so bind also fails if the layout root is not a
      // ConstraintLayout.
      return new ComLivUiFragmentOverlayBinding((ConstraintLayout) rootView, buttonDone,
          buttonTextAlignment, buttonTextBackgroundColor, buttonTextColor, buttonTextFontStyle,
          editText, filterImageView, freeFormTextEditorLayout, freeFormTextStyleLayout,
          groupFreeFormTextEditor, groupFreeFormTextStyle, seekBarTextSize, seekBarTextSizeWrapper,
          stickerMotionView);
    }
    // id holds the failed lookup, and getResourceName turns it into the package:type/name string
    // used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
