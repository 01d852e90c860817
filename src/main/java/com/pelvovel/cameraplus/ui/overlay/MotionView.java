package com.pelvovel.cameraplus.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.moveableprop.multitouch.MoveGestureDetector;
import com.pelvovel.cameraplus.sdk.moveableprop.multitouch.RotateGestureDetector;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the frame's sticker and the free-form text over the photo, and lets the user select one
 * of them by touch and then drag, pinch and rotate it. The sticker is drawn under the text.
 */
public class MotionView extends FrameLayout {

    public interface MotionViewCallback {
        void onEntityAdd(MotionEntity entity);
        void onEntityDoubleTap(@NonNull MotionEntity entity);
        void onEntityRemove(MotionEntity entity);
        void onEntitySelected(@Nullable MotionEntity entity);
        void onMoveBegin(@NonNull MotionEntity entity);
        void onMove(@NonNull MotionEntity entity);
        void onMoveEnd(@NonNull MotionEntity entity);
    }

    private final List<MotionEntity> entities = new ArrayList<>();
    private Paint selectedPaint;
    private boolean movementEnabled;
    @Nullable private MotionEntity selectedEntity;
    @Nullable private MotionViewCallback callback;
    /** The entity whose drag began; onMoveEnd goes to it when the gesture ends. */
    @Nullable private MotionEntity movingEntity;

    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    private MoveGestureDetector moveDetector;
    private GestureDetector gestureDetector;

    public MotionView(Context context) {
        super(context);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // FrameLayout skips onDraw otherwise, and the entities are drawn there.
        setWillNotDraw(false);
        movementEnabled = true;
        selectedPaint = new Paint();
        // About 0.15: the selected entity is drawn once more, translucent, to stand out.
        selectedPaint.setAlpha(0x26);
        selectedPaint.setAntiAlias(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotateDetector = new RotateGestureDetector(context, new RotateListener());
        moveDetector = new MoveGestureDetector(context, new MoveListener());
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    public void setMotionViewCallback(@Nullable MotionViewCallback callback) {
        this.callback = callback;
    }

    public void setMovementEnabled(boolean enabled) {
        movementEnabled = enabled;
        invalidate();
    }

    public void addEntity(MotionEntity entity) {
        // The sticker goes under the text.
        if (entity instanceof ImageEntity) {
            entities.add(0, entity);
        } else {
            entities.add(entity);
        }
        invalidate();
        if (callback != null) {
            callback.onEntityAdd(entity);
        }
    }

    /**
     * Adds the entity centred in the view and selected, so the editing controls get it.
     */
    public void addEntityAndPosition(MotionEntity entity) {
        entities.add(entity);
        entity.getLayer().postTranslate(
                (getWidth() / 2f - entity.absoluteCenterX()) / getWidth(),
                (getHeight() / 2f - entity.absoluteCenterY()) / getHeight());
        setSelectedEntity(entity);
        if (callback != null) {
            callback.onEntityAdd(entity);
        }
    }

    /**
     * Selects the free-form text, or nothing when there is none.
     */
    public void selectTextEntity() {
        setSelectedEntity(findEntity(TextEntity.class));
    }

    public void unselectEntity() {
        if (selectedEntity != null) {
            setSelectedEntity(null);
        }
    }

    /**
     * Removes the selected entity, e.g. a text left empty by the editor.
     */
    public void clearCurrentEntity() {
        if (selectedEntity != null) {
            removeEntity(selectedEntity, true);
        }
    }

    public void clearFreeFormText() {
        MotionEntity text = findEntity(TextEntity.class);
        if (text != null) {
            removeEntity(text, true);
        }
    }

    /**
     * Removes the sticker and leaves the text. The caller is already replacing or dropping the
     * overlay, so onEntityRemove (which would deselect the ribbon item) is not called. With
     * redraw false a new sticker follows, and the redraw waits for it.
     */
    public void clearSticker(boolean redraw) {
        MotionEntity sticker = findEntity(ImageEntity.class);
        if (sticker != null) {
            entities.remove(sticker);
            if (sticker == selectedEntity) {
                setSelectedEntity(null);
            }
            sticker.release();
        }
        if (redraw) {
            invalidate();
        }
    }

    /**
     * Redraws after the editing controls changed the text layer.
     */
    public void updateUI() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MotionEntity entity : entities) {
            entity.draw(canvas, null, movementEnabled);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectedEntity != null) {
            selectedEntity.draw(canvas, selectedPaint, movementEnabled);
        }
    }

    /**
     * A touch-down on an entity selects it, so the same gesture can move it; drag, pinch and
     * rotate then act on the selected entity. A tap elsewhere clears the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            MotionEntity entity = findEntityAt(event.getX(), event.getY());
            if (entity != null && entity.isMovable() && entity != selectedEntity) {
                setSelectedEntity(entity);
            }
        }
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (movingEntity != null) {
                MotionEntity moved = movingEntity;
                movingEntity = null;
                if (callback != null) {
                    callback.onMoveEnd(moved);
                }
            }
        }
        return true;
    }

    /**
     * Moves the selected entity by delta pixels. Each axis moves only while the entity's centre
     * stays inside the view; the layer takes the move as a fraction of the view size.
     */
    void handleTranslate(PointF delta) {
        if (selectedEntity == null || !movementEnabled) {
            return;
        }
        float newCenterX = selectedEntity.absoluteCenterX() + delta.x;
        float newCenterY = selectedEntity.absoluteCenterY() + delta.y;
        boolean moved = false;
        if (newCenterX >= 0 && newCenterX <= getWidth()) {
            selectedEntity.getLayer().postTranslate(delta.x / getWidth(), 0f);
            moved = true;
        }
        if (newCenterY >= 0 && newCenterY <= getHeight()) {
            selectedEntity.getLayer().postTranslate(0f, delta.y / getHeight());
            moved = true;
        }
        if (moved) {
            invalidate();
        }
    }

    /**
     * A scale factor of 1.05 grows the layer by 0.05.
     */
    void handleScale(float scaleFactor) {
        if (selectedEntity != null && movementEnabled) {
            selectedEntity.getLayer().postScale(scaleFactor - 1f);
            invalidate();
        }
    }

    /**
     * The detector's angle runs the other way from the layer's.
     */
    void handleRotate(float degreesDelta) {
        if (selectedEntity != null && movementEnabled) {
            selectedEntity.getLayer().postRotate(-degreesDelta);
            invalidate();
        }
    }

    private void setSelectedEntity(@Nullable MotionEntity entity) {
        if (selectedEntity != null) {
            selectedEntity.setIsSelected(false);
        }
        if (entity != null) {
            entity.setIsSelected(true);
        }
        selectedEntity = entity;
        invalidate();
        if (callback != null) {
            callback.onEntitySelected(entity);
        }
    }

    /**
     * The selection is cleared (and reported) before the removal is.
     */
    private void removeEntity(MotionEntity entity, boolean notify) {
        entities.remove(entity);
        if (entity == selectedEntity) {
            setSelectedEntity(null);
        }
        if (entity == movingEntity) {
            movingEntity = null;
        }
        entity.release();
        invalidate();
        if (notify && callback != null) {
            callback.onEntityRemove(entity);
        }
    }

    @Nullable
    private MotionEntity findEntity(Class<? extends MotionEntity> type) {
        for (MotionEntity entity : entities) {
            if (type.isInstance(entity)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The topmost entity under the point, i.e. the text before the sticker.
     */
    @Nullable
    private MotionEntity findEntityAt(float x, float y) {
        PointF point = new PointF(x, y);
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).pointInLayerRect(point)) {
                return entities.get(i);
            }
        }
        return null;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (findEntityAt(e.getX(), e.getY()) == null) {
                unselectEntity();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            MotionEntity entity = findEntityAt(e.getX(), e.getY());
            if (entity != null && entity == selectedEntity && callback != null) {
                callback.onEntityDoubleTap(entity);
            }
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (selectedEntity != null && movementEnabled) {
                if (movingEntity == null) {
                    movingEntity = selectedEntity;
                    if (callback != null) {
                        callback.onMoveBegin(movingEntity);
                    }
                }
                handleTranslate(detector.getFocusDelta());
                if (callback != null) {
                    callback.onMove(selectedEntity);
                }
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            handleScale(detector.getScaleFactor());
            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            handleRotate(detector.getRotationDegreesDelta());
            return true;
        }
    }
}
