/*
 * Shows the chosen frame's filter image and sticker over the camera view, and drives the free-form
 * text editing UI on the sticker motion view. The shared OverlayViewModel feeds it through
 * LiveData. Each new Overlay goes to showOverlay, which loads the filter with Glide, decodes the
 * sticker bitmap on a background executor and posts the result back to the view. Text mode changes
 * switch the editor and style panels on and off. The motion view's callback sends entity adds,
 * selections, moves and removals back into the view model, and retargets the text controllers to
 * the selected entity. The executor and binding live from onCreateView to onDestroyView, and
 * background work checks binding for null before touching views.
 */
package com.pelvovel.cameraplus.ui.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.moveableprop.Font;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.util.FontProvider;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentOverlayBinding;
import com.pelvovel.cameraplus.ui.event.filter.FilterSeenEvent;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextEditController;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextFrameItem;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextUIMode;
import com.pelvovel.cameraplus.ui.fft.TextAlignmentController;
import com.pelvovel.cameraplus.ui.fft.TextFontColorController;
import com.pelvovel.cameraplus.ui.fft.TextFontSizeController;
import com.pelvovel.cameraplus.ui.fft.TextFontStyleController;
import com.pelvovel.cameraplus.ui.ribbon.ThumbnailRibbonViewModel;
import com.pelvovel.cameraplus.ui.util.Utils;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OverlayFragment extends Fragment {

  private ThumbnailRibbonViewModel thumbnailRibbonViewModel;
  private OverlayViewModel overlayViewModel;
  private ComLivUiFragmentOverlayBinding binding;
  /**
   * Single-thread executor, created for each view in onCreateView and shut down in onDestroyView,
   * so sticker decodes run one at a time off the main thread.
   */
  private Executor executor;
  /**
   * Most recently observed overlay; showSticker compares against it by reference to drop bitmaps
   * that finish decoding after a newer overlay arrived.
   */
  private Overlay overlay;
  /**
   * Built in onCreate, before any view exists; addEmptyTextSticker takes its first font name and
   * file, so it must hold at least one font.
   */
  private FontProvider fontProvider;

  /**
   * Maps a text UI mode onto panel visibility. FORMATTING shows the style panel and falls through
   * to hide the editor. EDIT shows the editor, hides styling and opens the keyboard. DEFAULT
   * creates or selects the text entity and then posts EDIT, so this method runs again with EDIT.
   * NONE or null hides both panels.
   */
  private void applyFreeFormTextMode(FreeFormTextUIMode mode) {
    if (mode == FreeFormTextUIMode.FORMATTING) {
      binding.groupFreeFormTextStyle.setVisibility(View.VISIBLE);
    } else if (mode == FreeFormTextUIMode.EDIT) {
      binding.groupFreeFormTextEditor.setVisibility(View.VISIBLE);
      binding.groupFreeFormTextStyle.setVisibility(View.GONE);
      binding.editText.requestFocus();
      Utils.showKeyboard(Objects.requireNonNull(getContext()));
      return;
    } else if (mode == FreeFormTextUIMode.DEFAULT) {
      // Only one free-form text layer is kept: a new empty sticker is added only when none is
      // recorded, otherwise the existing one is selected.
      if(overlayViewModel.getFreeFormTextLayerLiveData().getValue()==null) {
        addEmptyTextSticker();
      } else {
        binding.stickerMotionView.selectTextEntity();
      }
      overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.EDIT);
      return;
    } else {
      binding.groupFreeFormTextStyle.setVisibility(View.GONE);
    }
    binding.groupFreeFormTextEditor.setVisibility(View.GONE);
  }

  /**
   * Applies only non-null values and leaves the view's current setting otherwise.
   */
  private void applyMovementEnabled(Boolean enabled) {
    if (enabled != null) {
      binding.stickerMotionView.setMovementEnabled(enabled);
    }
  }

  /**
   * Entering AR mode removes free-form text; false does nothing.
   */
  private void onArModeChanged(Boolean arMode) {
    if (arMode) {
      binding.stickerMotionView.clearFreeFormText();
    }
  }

  private void onSelectionCleared(Boolean clear) {
    if (clear) {
      binding.stickerMotionView.unselectEntity();
    }
  }


  /**
   * A null text from the edit controller discards the current entity and closes the text UI; any
   * other text refreshes the view and switches to the style panel.
   */
  private void onFreeFormTextEdited(String text) {
    if (text == null) {
      binding.stickerMotionView.clearCurrentEntity();
      overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.NONE);
    } else {
      binding.stickerMotionView.updateUI();
      overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.FORMATTING);
    }
  }

  private void onFrameReset(Boolean clear) {
    if (clear) {
      binding.stickerMotionView.clearFreeFormText();
      // Posting a request with a null frame item makes loadOverlay produce a null overlay, which
      // showOverlay then clears from the screen.
      overlayViewModel.setFrameItem(null, null);
    }
  }

  /**
   * Calls the controller's updateAlignment, then invalidates the motion view so it redraws.
   */
  private void onAlignmentChanged(
      TextAlignmentController controller, TextAlignmentController.State state) {
    controller.updateAlignment();
    binding.stickerMotionView.invalidate();
  }

  /**
   * The color, background, style and size callbacks ignore the passed value and only call updateUI
   * on the motion view.
   */
  private void onTextColorChanged(String newColor) {
    binding.stickerMotionView.updateUI();
  }

  private void onTextBackgroundColorChanged(String newColor) {
    binding.stickerMotionView.updateUI();
  }

  private void onFontStyleChanged(String newStyle) {
    binding.stickerMotionView.updateUI();
  }

  private void onFontSizeChanged(String newSize) {
    binding.stickerMotionView.updateUI();
  }

  /**
   * A null overlay clears the sticker and filter image. Otherwise a FilterSeenEvent is reported,
   * the filter file is loaded with Glide if it exists and the sticker file is decoded on the
   * executor if it exists; a missing file clears the matching view.
   */
  private void showOverlay(Overlay overlay) {
    // Stored before any async work starts so showSticker can reject stale results.
    this.overlay = overlay;
    if (overlay == null) {
      binding.stickerMotionView.clearSticker(true);
      Glide.with(binding.filterImageView).clear(binding.filterImageView);
    } else {
      CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterSeenEvent(overlay.getFrameItem()));
      binding.stickerMotionView.clearSticker(false);
      // display filter bitmap
      if (overlay.getFilterFile() != null && overlay.getFilterFile().exists()) {
        Glide.with(binding.filterImageView).load(overlay.getFilterFile()).into(binding.filterImageView);
      } else {
        Glide.with(binding.filterImageView).clear(binding.filterImageView);
      }
      // display sticker bitmap
      if (overlay.getStickerFile() != null && overlay.getStickerFile().exists()) {
        executor.execute(() -> {
          loadStickerBitmap(overlay);
        });
      } else {
        binding.stickerMotionView.clearSticker(true);
      }
    }
  }

  /**
   * Runs on the executor. The binding is read once into a local because onDestroyView may null the
   * field on the main thread; if the view is gone the bitmap is dropped, otherwise display is
   * posted to the view's thread.
   */
  private void loadStickerBitmap(Overlay overlay) {
    Bitmap bitmap = BitmapFactory.decodeFile(overlay.getStickerFile().getPath());
    ComLivUiFragmentOverlayBinding binding = this.binding;
    if (binding != null) {
      binding.stickerMotionView.post(() -> {
        showSticker(overlay, bitmap);
      });
    }
  }

  private void showSticker(Overlay overlay, Bitmap bitmap) {
    // Reference check: if another overlay, or null, was shown while decoding, this bitmap belongs
    // to an outdated overlay and is discarded.
    if (overlay != this.overlay) {
      return;
    }
    ComLivUiFragmentOverlayBinding binding = this.binding;
    if (binding != null) {
      // decodeFile returns null when the file can't be decoded; the sticker is then cleared.
      if (bitmap != null) {
        StickerRenderInfo info = overlay.getFrameRenderResult().getStickerRenderInfo();

        FrameProperties frameProperties = overlay.getFrame().getFrameProperties();
        // The layer is computed from the render result's sticker position, the bitmap size and the
        // frame size, and stored on the overlay before the ImageEntity that reads it is built.
        overlay.setStickerLayer(fitSticker(
                new PointF(info.getX(), info.getY()),
                new Size(bitmap.getWidth(), bitmap.getHeight()),
                new Size(frameProperties.getWidth(), frameProperties.getHeight()),
                overlay.getFrameRenderResult().getTask().isLandscapePhoto()));
        binding.stickerMotionView.addEntity(new ImageEntity(
                overlay.getStickerLayer(),
                bitmap,
                overlay.getFrameRenderResult().getTask().getFrame(),
                binding.stickerMotionView.getWidth(),
                binding.stickerMotionView.getHeight()));
      } else {
        binding.stickerMotionView.clearSticker(true);
      }
    }
  }

  /**
   * Converts a sticker position in frame pixels into a layer whose x and y are fractions of the
   * frame size. In portrait, scale is 1, so (50,25) in a 200x100 frame gives 0.25, 0.25. In
   * landscape, the width/height ratio squared becomes the scale, the position is zoomed about the
   * frame center and then shifted by half the sticker size times (1 - scale). For 200x100 the
   * scale is 4 and the offsets are -300 and -150, so (50,25) with a 20x10 sticker gives x = (-100
   * + 30) / 200 = -0.35 and y = (-50 + 15) / 100 = -0.35.
   */
  public static Layer fitSticker(PointF newStickerPosition, Size newStickerSize, Size frameSize, boolean isLandscape) {
    // In landscape the frame height must be non-zero, or the float division yields infinity or
    // NaN.
    float OVERLAY_SCALE = isLandscape ? (float) frameSize.getWidth() / frameSize.getHeight() : 1;
    float scale = OVERLAY_SCALE * OVERLAY_SCALE;
    float x, y;
    if(isLandscape) {
      float scaledFrameWidth = frameSize.getWidth() * scale;
      float scaledFrameHeight = frameSize.getHeight() * scale;
      float differenceWidth = ((float) frameSize.getWidth() - scaledFrameWidth) / 2;
      float differenceHeight = ((float) frameSize.getHeight() - scaledFrameHeight) / 2;
      float zoomedCenterX = (newStickerPosition.x * scale) + differenceWidth;
      float zoomedCenterY = (newStickerPosition.y * scale) + differenceHeight;
      x = (zoomedCenterX - (newStickerSize.getWidth() * (1 - scale)) / 2) / frameSize.getWidth();
      y = (zoomedCenterY - (newStickerSize.getHeight() * (1 - scale)) / 2) / frameSize.getHeight();
    } else {
      x = newStickerPosition.x / frameSize.getWidth();
      y = newStickerPosition.y / frameSize.getHeight();
    }
    Layer stickerLayer = new Layer();
    stickerLayer.setRotationInDegrees(0F);
    stickerLayer.setX(x);
    stickerLayer.setY(y);
    stickerLayer.setScale(scale);
    return stickerLayer;
  }

  /**
   * Adds a blank text entity: white text on a transparent background, relative size 0.1, the
   * provider's first font, sized to the motion view's current width and height.
   */
  public void addEmptyTextSticker() {
    TextLayer layer = new TextLayer();
    layer.setText("");

    Font font = new Font();
    font.setColor(Color.WHITE);
    font.setBackgroundColor(Color.TRANSPARENT);
    font.setSize(0.1F);
    font.setName(fontProvider.getFontNames().get(0));
    font.setTypeface(fontProvider.getFontFiles().get(0));

    layer.setFont(font);
    TextEntity entity = new TextEntity(layer, binding.stickerMotionView.getWidth(), binding.stickerMotionView.getHeight());
    binding.stickerMotionView.addEntityAndPosition(entity);
    PointF center = entity.absoluteCenter();
    // After the view places the entity, its center is moved to half its y coordinate, halfway
    // between the top edge and the placed center.
    center.y *= .5F;
    entity.moveCenterTo(center);
    binding.stickerMotionView.invalidate();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Both view models come from the activity's store, so fragments of the same activity share
    // their state.
    ViewModelProvider provider = new ViewModelProvider(requireActivity());
    thumbnailRibbonViewModel = provider.get(ThumbnailRibbonViewModel.class);
    overlayViewModel = provider.get(OverlayViewModel.class);
    // Observers are tied to the view lifecycle, so they stop when the view and binding are
    // destroyed.
    overlayViewModel.getOverlay().observe(getViewLifecycleOwner(), this::showOverlay);
    overlayViewModel.getShowFreeFormTextUI().observe(getViewLifecycleOwner(), this::applyFreeFormTextMode);
    overlayViewModel.getFreeFormTextLayerLiveData().observe(getViewLifecycleOwner(), (textLayer) -> {
      // Each non-null text layer is reported as seen, wrapped in a FreeFormTextFrameItem holding
      // its current text.
      if (textLayer != null) {
        CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterSeenEvent(new FreeFormTextFrameItem(textLayer.getText())));
      }
    });
    overlayViewModel.getMovementEnabled().observe(getViewLifecycleOwner(), this::applyMovementEnabled);
    overlayViewModel.getARMode().observe(getViewLifecycleOwner(), this::onArModeChanged);
    overlayViewModel.getSelectionClear().observe(getViewLifecycleOwner(), this::onSelectionCleared);
    overlayViewModel.getOverlayClear().observe(getViewLifecycleOwner(), this::onFrameReset);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fontProvider = new FontProvider(getResources(), CameraPlusUI.getPlatform().getFontRepository());
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    binding = ComLivUiFragmentOverlayBinding.inflate(inflater, container, false);
    // A fresh executor is needed for each view because onDestroyView shuts the previous one down,
    // and a shut-down executor rejects new tasks.
    executor = Executors.newSingleThreadExecutor();
    return binding.getRoot();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ((ExecutorService) executor).shutdown();
    // Nulling the binding after shutdown lets a decode still running see null in loadStickerBitmap
    // and skip posting to the view.
    binding = null;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The controllers are locals captured by the motion view callback below, which is how a
    // selection retargets them.
    TextAlignmentController textAlignmentController = new TextAlignmentController(
            binding.buttonTextAlignment,
            Objects.requireNonNull(((Context) getActivity())));
    textAlignmentController
            .setOnChangeListener((state) -> onAlignmentChanged(textAlignmentController, state));
    TextFontStyleController textFontStyleController = new TextFontStyleController(
            binding.buttonTextFontStyle,
            getActivity(),
            fontProvider,
            this::onFontStyleChanged);
    TextFontSizeController textFontSizeController = new TextFontSizeController(
            binding.seekBarTextSize,
            Objects.requireNonNull(getContext()),
            this::onFontSizeChanged);
    TextFontColorController textFontColorController = new TextFontColorController(
            binding.buttonTextColor,
            requireActivity(),
            TextFontColorController.Mode.FONT_COLOR,
            this::onTextColorChanged);
    TextFontColorController textBackgroundColorController = new TextFontColorController(
            binding.buttonTextBackgroundColor,
            requireActivity(),
            TextFontColorController.Mode.BACKGROUND_COLOR,
            this::onTextBackgroundColorChanged);
    FreeFormTextEditController freeFormTextEditController = new FreeFormTextEditController(
            binding.editText,
            binding.buttonDone,
            getContext(),
            this::onFreeFormTextEdited);
    // Returning true consumes every touch on the editor layout, so touches are not passed on to
    // other views while editing.
    binding.freeFormTextEditorLayout.setOnTouchListener((v, event) -> true);

    binding.stickerMotionView.setMotionViewCallback(new MotionView.MotionViewCallback() {
      @Override
      public void onEntityAdd(MotionEntity entity) {
        if (entity instanceof TextEntity) {
          // Records the added text layer; this fires the seen-event observer and tells
          // applyFreeFormTextMode that a text layer exists.
          overlayViewModel.setFreeFormTextLayer(((TextEntity) entity).getLayer());
        }
      }

      @Override
      public void onEntityDoubleTap(@NonNull MotionEntity entity) {
        if (entity instanceof TextEntity) {
          overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.EDIT);
        }
      }

      @Override
      public void onEntityRemove(MotionEntity entity) {
        // Removing the text entity resets the mode, the layer and the edit field.
        if (entity instanceof TextEntity) {
          overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.NONE);
          overlayViewModel.setFreeFormTextLayer(null);
          binding.editText.setText("");
        } else if (entity instanceof ImageEntity) {
          // Removing the sticker image clears the ribbon selection and posts a null frame request,
          // which yields a null overlay.
          thumbnailRibbonViewModel.select(null);
          overlayViewModel.setFrameItem(null, null);
        }
      }

      @Override
      public void onEntitySelected(@Nullable MotionEntity entity) {
        // The selected entity, or null when deselected, goes to every text controller; only a
        // TextEntity opens the style panel, anything else closes the text UI.
        overlayViewModel.setStickerSelected(entity != null);
        textAlignmentController.setTextEntity(entity);
        textFontStyleController.setTextEntity(entity);
        textFontSizeController.setTextEntity(entity);
        textFontColorController.setTextEntity(entity);
        textBackgroundColorController.setTextEntity(entity);
        freeFormTextEditController.setTextEntity(entity);
        overlayViewModel.setShowFreeFormTextUI((entity instanceof TextEntity) ? FreeFormTextUIMode.FORMATTING : FreeFormTextUIMode.NONE);
      }

      @Override
      public void onMoveBegin(@NonNull MotionEntity entity) {
        if (entity instanceof TextEntity) {
          // While text is dragged the style panel is hidden unless the editor is open; onMoveEnd
          // restores it.
          if (overlayViewModel.getShowFreeFormTextUI().getValue() != FreeFormTextUIMode.EDIT) {
            overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.NONE);
          }
        }
      }

      @Override
      public void onMove(@NonNull MotionEntity entity) {

      }

      @Override
      public void onMoveEnd(@NonNull MotionEntity entity) {
        if (entity instanceof TextEntity) {
          if (overlayViewModel.getShowFreeFormTextUI().getValue() != FreeFormTextUIMode.EDIT) {
            overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.FORMATTING);
          }
        }
      }
    });
  }
}
