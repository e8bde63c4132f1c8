/*
 * Frame layout that paints a scrim drawable over the system-window insets it receives, on top of
 * its children. The drawable comes from attribute 0 of the ScrimInsetsFrameLayout styleable.
 * fitSystemWindows stores the insets, turns drawing on when a drawable exists and requests a
 * redraw. draw then paints four edge strips after super has drawn the content. The drawable is
 * registered as a callback only while the view is attached to a window.
 */
package com.fenvetor.maryland;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private OnInsetsListener insetsListener;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Attribute index 0 is taken as the scrim drawable. recycle releases the TypedArray, so it
        // must come after the read.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attrArray == null) {
            return;
        }

        this.scrimDrawable = attrArray.getDrawable(0);
        attrArray.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and enables it, and only if a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if ((this.insets != null) && (this.scrimDrawable != null)) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the view's visible edges
            // instead of moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);

            // Bottom
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);

            // Left
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            // The side strips span only the area between the top and bottom strips, so each corner
            // is painted once. Example: a 1080x1920 view with top inset 63 and bottom inset 126
            // gets side strips from y 63 to 1794.
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);

            // Right
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, and because super is not called they are not applied
        // as padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.scrimDrawable != null) {
            // As the drawable's callback, this view is invalidated when the drawable changes. The
            // callback is cleared on detach, so the drawable keeps no reference to a detached
            // view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsListener listener) {
        this.insetsListener = listener;
    }


    public static interface OnInsetsListener {
    }
}
