package com.pelvovel.cameraplus.ui.views.tooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

/**
 * A hint bubble placed next to an anchor view: the content view plus a small triangular tip that
 * points at the anchor. It is added over the whole of a root view group and removes itself when
 * tapped or after its auto-cancel delay. Touches outside the content pass through to the views
 * beneath.
 */
public class Tooltip extends ViewGroup {

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

    private final View anchor;
    private final int position;
    private final TooltipAnimation animation;
    private final boolean autoAdjust;
    private final int autoCancel;
    private final View content;
    private final int padding;
    private final Tip tip;
    private final ViewGroup root;
    private final Paint tipPaint;
    private final Path tipPath = new Path();
    private boolean dismissed;

    private Tooltip(Builder builder) {
        super(builder.context);
        anchor = builder.anchor;
        position = builder.position;
        animation = builder.animation;
        autoAdjust = builder.autoAdjust;
        autoCancel = builder.autoCancel;
        content = builder.content;
        padding = builder.padding;
        tip = builder.tip;
        root = builder.root;
        // ViewGroups skip drawing themselves by default, and the tip is drawn here.
        setWillNotDraw(false);
        tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (tip != null) {
            tipPaint.setColor(tip.color);
            tipPaint.setPathEffect(new CornerPathEffect(tip.cornerRadius));
        }
        addView(content);
        content.setOnClickListener(v -> dismiss());
    }

    /**
     * Adds the tooltip to its root, starts the show animation once laid out, and schedules the
     * auto-cancel.
     */
    public Tooltip show() {
        // Hidden until laid out, so the content does not flash before its show animation.
        setVisibility(INVISIBLE);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(() -> {
            setVisibility(VISIBLE);
            runAnimation(true, null);
        });
        if (autoCancel > 0) {
            postDelayed(this::dismiss, autoCancel);
        }
        return this;
    }

    /**
     * Runs the animation backwards, then removes the tooltip from its root. Later calls do
     * nothing.
     */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        runAnimation(false, () -> root.removeView(this));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    /**
     * Places the content beside the anchor's bounds in this view's coordinates, leaving the
     * padding and the tip between them; autoAdjust keeps it inside the view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect anchorRect = anchorRect();
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int tipWidth = tip != null ? tip.width : 0;
        int tipHeight = tip != null ? tip.height : 0;
        int left;
        int top;
        switch (position) {
            case LEFT:
                left = anchorRect.left - padding - tipHeight - w;
                top = anchorRect.centerY() - h / 2;
                break;
            case RIGHT:
                left = anchorRect.right + padding + tipHeight;
                top = anchorRect.centerY() - h / 2;
                break;
            case BOTTOM:
                left = anchorRect.centerX() - w / 2;
                top = anchorRect.bottom + padding + tipHeight;
                break;
            default:
                left = anchorRect.centerX() - w / 2;
                top = anchorRect.top - padding - tipHeight - h;
                break;
        }
        if (autoAdjust) {
            left = Math.max(0, Math.min(left, getWidth() - w));
            top = Math.max(0, Math.min(top, getHeight() - h));
        }
        content.layout(left, top, left + w, top + h);
        buildTipPath(anchorRect, tipWidth, tipHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (tip != null) {
            // Drawn with the content's fade and scale so both come and go together.
            canvas.save();
            canvas.scale(content.getScaleX(), content.getScaleY(), content.getPivotX() + content.getLeft(),
                    content.getPivotY() + content.getTop());
            tipPaint.setAlpha(Math.round(Color.alpha(tip.color) * content.getAlpha()));
            canvas.drawPath(tipPath, tipPaint);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }

    private Rect anchorRect() {
        int[] anchorLocation = new int[2];
        int[] ownLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(ownLocation);
        int x = anchorLocation[0] - ownLocation[0];
        int y = anchorLocation[1] - ownLocation[1];
        return new Rect(x, y, x + anchor.getWidth(), y + anchor.getHeight());
    }

    /**
     * A triangle whose base lies on the content's edge facing the anchor and whose point is the
     * padding away from the anchor, centred on the anchor and kept within the content's edge.
     */
    private void buildTipPath(Rect anchorRect, int tipWidth, int tipHeight) {
        tipPath.reset();
        if (tip == null) {
            return;
        }
        int half = tipWidth / 2;
        float cx = Math.max(content.getLeft() + half, Math.min(anchorRect.centerX(), content.getRight() - half));
        float cy = Math.max(content.getTop() + half, Math.min(anchorRect.centerY(), content.getBottom() - half));
        switch (position) {
            case LEFT:
                tipPath.moveTo(content.getRight(), cy - half);
                tipPath.lineTo(content.getRight() + tipHeight, cy);
                tipPath.lineTo(content.getRight(), cy + half);
                break;
            case RIGHT:
                tipPath.moveTo(content.getLeft(), cy - half);
                tipPath.lineTo(content.getLeft() - tipHeight, cy);
                tipPath.lineTo(content.getLeft(), cy + half);
                break;
            case BOTTOM:
                tipPath.moveTo(cx - half, content.getTop());
                tipPath.lineTo(cx, content.getTop() - tipHeight);
                tipPath.lineTo(cx + half, content.getTop());
                break;
            default:
                tipPath.moveTo(cx - half, content.getBottom());
                tipPath.lineTo(cx, content.getBottom() + tipHeight);
                tipPath.lineTo(cx + half, content.getBottom());
                break;
        }
        tipPath.close();
    }

    /**
     * Animates the content in (show) or out; onEnd runs when it has finished, at once without an
     * animation.
     */
    private void runAnimation(boolean show, Runnable onEnd) {
        int type = animation != null ? animation.getType() : TooltipAnimation.NONE;
        float from = show ? 0f : 1f;
        float to = show ? 1f : 0f;
        Animator animator;
        switch (type) {
            case TooltipAnimation.FADE:
                animator = ObjectAnimator.ofFloat(content, View.ALPHA, from, to);
                break;
            case TooltipAnimation.REVEAL:
                // A circle grows from (or shrinks into) the content's centre.
                float radius = (float) Math.hypot(content.getWidth(), content.getHeight()) / 2f;
                animator = ViewAnimationUtils.createCircularReveal(content, content.getWidth() / 2,
                        content.getHeight() / 2, from * radius, to * radius);
                break;
            case TooltipAnimation.SCALE:
                animator = scale(from, to);
                break;
            case TooltipAnimation.SCALE_AND_FADE:
                AnimatorSet set = new AnimatorSet();
                set.playTogether(scale(from, to), ObjectAnimator.ofFloat(content, View.ALPHA, from, to));
                animator = set;
                break;
            default:
                if (onEnd != null) {
                    onEnd.run();
                }
                return;
        }
        animator.setDuration(animation.getDuration());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
        invalidate();
    }

    private Animator scale(float from, float to) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(content, View.SCALE_X, from, to),
                ObjectAnimator.ofFloat(content, View.SCALE_Y, from, to));
        return set;
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int position = TOP;
        private TooltipAnimation animation;
        private boolean autoAdjust;
        private int autoCancel;
        private View content;
        private int padding;
        private Tip tip;
        private ViewGroup root;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * position is LEFT, TOP, RIGHT or BOTTOM of the anchor.
         */
        public Builder anchor(View anchor, int position) {
            this.anchor = anchor;
            this.position = position;
            return this;
        }

        public Builder animate(TooltipAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder autoAdjust(boolean autoAdjust) {
            this.autoAdjust = autoAdjust;
            return this;
        }

        /**
         * Milliseconds until the tooltip dismisses itself; 0 keeps it until tapped.
         */
        public Builder autoCancel(int millis) {
            this.autoCancel = millis;
            return this;
        }

        public Builder content(View content) {
            this.content = content;
            return this;
        }

        /**
         * Gap in pixels between the anchor and the tip's point.
         */
        public Builder withPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public Builder withTip(Tip tip) {
            this.tip = tip;
            return this;
        }

        public Builder into(ViewGroup root) {
            this.root = root;
            return this;
        }

        public Tooltip show() {
            return new Tooltip(this).show();
        }
    }

    /**
     * The triangle pointing at the anchor: base width, height, colour and corner radius in pixels.
     */
    public static class Tip {
        private final int width;
        private final int height;
        private final int color;
        private final int cornerRadius;

        public Tip(int width, int height, int color, int cornerRadius) {
            this.width = width;
            this.height = height;
            this.color = color;
            this.cornerRadius = cornerRadius;
        }
    }
}
