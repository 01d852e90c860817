/*
 * Hosts one MotionEntity over the layout's children and lets touch gestures move, rotate and scale
 * it. One touch listener passes every event to four gesture detectors. A movable entity under the
 * first finger is selected at ACTION_DOWN and released at ACTION_UP. The detector listeners change
 * only the selected entity's layer and then invalidate. The entity is drawn plainly in onDraw, and
 * while selected it is drawn again over the children with a translucent paint in dispatchDraw. A
 * MotionViewCallback hears about selection changes, double taps and moves.
 */
package com.pelvovel.goldcamera.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.pelvovel.cameraplus.sdk.moveableprop.multitouch.MoveGestureDetector;
import com.pelvovel.cameraplus.sdk.moveableprop.multitouch.RotateGestureDetector;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import android.view.ScaleGestureDetector;

public class MotionView extends FrameLayout {

    public interface Constants {
        float SELECTED_LAYER_ALPHA = 0.15f;
    }

    /**
     * Translucent paint used only for the selected entity's overlay in dispatchDraw.
     */
    private Paint paint;
    /**
     * Gates translate, rotate and scale, and is passed to every draw call; init sets it to true.
     */
    private boolean movementEnabled;
    /**
     * Set between a touch-down on a movable entity and the matching ACTION_UP, so double taps and
     * moves are reported only during a gesture.
     */
    @Nullable private MotionEntity selectedEntity;
    @Nullable private MotionViewCallback callback;

    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    private MoveGestureDetector moveDetector;
    private GestureDetectorCompat gestureDetector;
    /**
     * The only entity this view knows; hit testing and drawing look at it alone.
     */
    private MotionEntity mainEntity;

    private final View.OnTouchListener touchListener = (v, event) -> {
        if (scaleDetector != null) {
            // The entity is selected at ACTION_DOWN before the detectors see the event, and
            // released at ACTION_UP after they have seen it, so a selection lasts one gesture.
            // Because getAction() is compared as is, only the first pointer going down can select.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                selectEntityOnTouch(event);
            }

            scaleDetector.onTouchEvent(event);
            rotateDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                unselectEntity();
            }
        }
        // Returning true claims the whole event stream, so the detectors keep receiving MOVE and
        // UP events after DOWN.
        return true;
    };

    public interface MotionViewCallback {
        void onEntitySelected(@Nullable MotionEntity entity);
        void onEntityDoubleTap(@NonNull MotionEntity entity);
        void onMove(@NonNull MotionEntity entity);
    }

    public MotionView(Context context) {
        super(context);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public MotionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Draws the base copy with a null paint; the selected overlay is added later in dispatchDraw.
     */
    private void drawEntity(Canvas canvas) {
        if (mainEntity != null) {
            mainEntity.draw(canvas, null, movementEnabled);
        }
    }

    /**
     * Returns mainEntity when the point lies in its layer rect, otherwise null, which includes
     * when no entity is set.
     */
    @Nullable private MotionEntity findEntityAt(float x, float y) {
        PointF point = new PointF(x, y);
        return mainEntity != null && mainEntity.pointInLayerRect(point) ? mainEntity : null;
    }

    private void init(@NonNull Context context) {
        // FrameLayout skips onDraw by default; without this the entity would appear only while
        // selected, through dispatchDraw.
        setWillNotDraw(false);

        movementEnabled = true;
        paint = new Paint();
        // Alpha 0x26 is 38 of 255, about 15% opacity for the selection overlay.
        paint.setAlpha(0x26);
        paint.setAntiAlias(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotateDetector = new RotateGestureDetector(context, new RotateListener());
        moveDetector = new MoveGestureDetector(context, new MoveListener());
        gestureDetector = new GestureDetectorCompat(context, new DoubleTapListener());

        setOnTouchListener(touchListener);
        updateUI();
    }

    /**
     * Clears the old flag before setting the new one, so reselecting the same entity leaves its
     * flag true. With updateCallback false the selection changes silently.
     */
    private void setSelectedEntity(@Nullable MotionEntity entity, boolean updateCallback) {
        if (selectedEntity != null) {
            selectedEntity.setIsSelected(false);
        }

        if (entity != null) {
            entity.setIsSelected(true);
        }

        selectedEntity = entity;
        invalidate();

        if (updateCallback && callback != null) {
            callback.onEntitySelected(entity);
        }
    }

    private void selectEntityOnTouch(MotionEvent event) {
        MotionEntity entity = findEntityAt(event.getX(), event.getY());

        // A touch on empty space or on an entity that is not movable leaves the selection
        // unchanged.
        if (entity != null && entity.isMovable()) {
            setSelectedEntity(entity, true);
        }
    }

    /**
     * Releases the entity and drops both references without going through setSelectedEntity, so no
     * deselect callback fires and nothing is invalidated here.
     */
    public void clearEntity() {
        release();
        mainEntity = null;
        selectedEntity = null;
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the translucent copy of the selected entity lands on top of
        // them.
        super.dispatchDraw(canvas);
        if (selectedEntity != null) {
            selectedEntity.draw(canvas, paint, movementEnabled);
        }
    }

    /**
     * Moves the selected entity by a pixel delta and checks each axis on its own, so the center
     * stays inside the view. The layer moves by fractions of the view size: with a width of 1000
     * and delta.x of 50 it gets postTranslate(0.05, 0). If the center is at x 990 and delta.x is
     * 20, the new x of 1010 exceeds the width, so only the y shift is applied, and only if it is
     * in range.
     */
    public void handleTranslate(PointF delta) {
        boolean needUpdate = false;

        if (selectedEntity != null && movementEnabled) {
            float newCenterX = selectedEntity.absoluteCenterX() + delta.x;
            float newCenterY = selectedEntity.absoluteCenterY() + delta.y;

            if (newCenterX >= 0 && newCenterX <= getWidth()) {
                selectedEntity.getLayer().postTranslate(delta.x / getWidth(), 0.0f);
                needUpdate = true;
            }

            if (newCenterY >= 0 && newCenterY <= getHeight()) {
                selectedEntity.getLayer().postTranslate(0.0f, delta.y / getHeight());
                needUpdate = true;
            }

            if (needUpdate) {
                updateUI();
            }
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        drawEntity(canvas);
        super.onDraw(canvas);
    }

    /**
     * Releases the entity but keeps the reference; clearEntity also drops it.
     */
    public void release() {
        if (mainEntity != null) {
            mainEntity.release();
        }
    }

    public void setEntity(@Nullable MotionEntity entity) {
        // A null entity is ignored and the previous one stays. The selection is not touched here.
        if (entity != null) {
            mainEntity = entity;
            invalidate();
        }
    }

    public void setMotionViewCallback(@Nullable MotionViewCallback callback) {
        this.callback = callback;
    }

    public void setMovementEnabled(boolean enabled) {
        movementEnabled = enabled;
    }

    public void unselectEntity() {
        // Guarded so the callback gets onEntitySelected(null) once per selection, not on every
        // ACTION_UP.
        if (selectedEntity != null) {
            setSelectedEntity(null, true);
        }
    }

    public void updateUI() {
        invalidate();
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * GestureDetector reports a double tap on the second ACTION_DOWN, which the touch listener
         * has already used for selection. selectedEntity is therefore the entity under the second
         * tap, if that entity is movable.
         */
        @Override public boolean onDoubleTap(MotionEvent e) {
            if (callback != null && selectedEntity != null) {
                callback.onEntityDoubleTap(selectedEntity);
            }
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override public boolean onMove(MoveGestureDetector detector) {
            handleTranslate(detector.getFocusDelta());

            // Reported whenever an entity is selected, even when movement is disabled or
            // handleTranslate clamped both axes.
            if (callback != null && selectedEntity != null) {
                callback.onMove(selectedEntity);
            }

            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override public boolean onRotate(RotateGestureDetector detector) {
            if (selectedEntity != null && movementEnabled) {
                // The sign is flipped: a detector delta of 5 degrees posts -5 to the layer.
                selectedEntity.getLayer().postRotate(-detector.getRotationDegreesDelta());
                updateUI();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override public boolean onScale(ScaleGestureDetector detector) {
            if (selectedEntity != null && movementEnabled) {
                // getScaleFactor is the ratio since the last event, so subtracting 1 passes the
                // relative change: 1.1 posts 0.1 and 0.95 posts -0.05.
                float newScale = detector.getScaleFactor() - 1f;
                selectedEntity.getLayer().postScale(newScale);
                updateUI();
            }
            return true;
        }
    }
}
