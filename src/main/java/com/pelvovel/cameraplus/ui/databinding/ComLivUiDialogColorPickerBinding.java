/*
 * Binds the color picker dialog layout, whose three picker views come from the
 * com.flask.colorpicker library, to final fields. Callers go through inflate and then bind. bind
 * looks up the alpha slider, the lightness slider and the picker view in that order and throws for
 * the first one not found.
 */
package com.pelvovel.cameraplus.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.AlphaSlider;
import com.flask.colorpicker.slider.LightnessSlider;
import com.pelvovel.cameraplus.ui.R;

/**
 * View binding for com_pelvovel_ui_dialog_color_picker: the ColorPickerView and its alpha and lightness
 * sliders, all required.
 */
public final class ComLivUiDialogColorPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AlphaSlider colorPickerAlphaSlider;

  @NonNull
  public final LightnessSlider colorPickerLightnessSlider;

  @NonNull
  public final ColorPickerView colorPickerView;

  /**
   * Private so bind is the only way to build one, which keeps every field non-null.
   */
  private ComLivUiDialogColorPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AlphaSlider colorPickerAlphaSlider,
      @NonNull LightnessSlider colorPickerLightnessSlider,
      @NonNull ColorPickerView colorPickerView) {
    this.rootView = rootView;
    this.colorPickerAlphaSlider = colorPickerAlphaSlider;
    this.colorPickerLightnessSlider = colorPickerLightnessSlider;
    this.colorPickerView = colorPickerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComLivUiDialogColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes are not applied to any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComLivUiDialogColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false lets the parent supply layout params while the addView below does the
    // attaching; true with a null parent fails there.
    View root = inflater.inflate(R.layout.com_pelvovel_ui_dialog_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComLivUiDialogColorPickerBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block turns each failed lookup into a jump to the error path with id left on
    // the missing view, e.g. colorPickerView's id if only the picker is absent.
    missingId: {
      id = R.id.colorPickerAlphaSlider;
      AlphaSlider colorPickerAlphaSlider = rootView.findViewById(id);
      if (colorPickerAlphaSlider == null) {
        break missingId;
      }

      id = R.id.colorPickerLightnessSlider;
      LightnessSlider colorPickerLightnessSlider = rootView.findViewById(id);
      if (colorPickerLightnessSlider == null) {
        break missingId;
      }

      id = R.id.colorPickerView;
      ColorPickerView colorPickerView = rootView.findViewById(id);
      if (colorPickerView == null) {
        break missingId;
      }

      return new ComLivUiDialogColorPickerBinding((ConstraintLayout) rootView,
          colorPickerAlphaSlider, colorPickerLightnessSlider, colorPickerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
