/*
 * Linear layout that keeps the system window insets it receives and, after drawing itself and its
 * children, paints its styled drawable over the four inset strips along its edges. The insets are
 * consumed here. The view's own drawing is turned on only once insets arrive, and only if a
 * drawable is set.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable statusBarBackground;

    private OnInsetsCallback insetsCallback;

    private Rect scrimBounds = new Rect(); // Re-usable rectangle used in draw
    private Rect lastInsets; // Last insets received by fitSystemWindows

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads the ScrimInsetsFrameLayout styleable, so both scrim layouts accept the same XML
     * attribute. The first attribute becomes the drawable, and the view's own drawing stays off
     * until fitSystemWindows runs.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributes == null) {
            return;
        }
        this.statusBarBackground = attributes.getDrawable(0);
        attributes.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c) {
        // Children are drawn first, so the strips lie on top of them.
        super.draw(c);

        int width = this.getWidth();
        int height = this.getHeight();
        if (this.lastInsets != null && this.statusBarBackground != null) {
            int saveCount = c.save();
            // Undoing the scroll offset keeps the strips at the view's edges when its content
            // scrolls.
            c.translate(this.getScrollX(), this.getScrollY());


            // Top
            this.scrimBounds.set(0, 0, width, this.lastInsets.top);
            this.statusBarBackground.setBounds(this.scrimBounds);
            this.statusBarBackground.draw(c);

            // Bottom
            this.scrimBounds.set(0, height - this.lastInsets.bottom, width, height);
            this.statusBarBackground.setBounds(this.scrimBounds);
            this.statusBarBackground.draw(c);

            // Left
            this.scrimBounds.set(0, this.lastInsets.top, this.lastInsets.left, height - this.lastInsets.bottom);
            this.statusBarBackground.setBounds(this.scrimBounds);
            this.statusBarBackground.draw(c);
            // Right
            this.scrimBounds.set(width - this.lastInsets.right, this.lastInsets.top, width, height - this.lastInsets.bottom);
            this.statusBarBackground.setBounds(this.scrimBounds);
            this.statusBarBackground.draw(c);

            c.restoreToCount(saveCount);
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets and consumes them by returning true. It then enables
        // drawing only when a drawable exists and schedules a redraw for the next frame.
        this.lastInsets = new Rect(insets);

        setWillNotDraw(this.statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as the callback lets the drawable's invalidations redraw this view; the
        // callback is cleared again on detach.
        if (this.statusBarBackground != null) this.statusBarBackground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.statusBarBackground != null) this.statusBarBackground.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
