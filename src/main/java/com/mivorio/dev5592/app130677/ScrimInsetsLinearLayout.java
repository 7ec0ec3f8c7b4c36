/*
 * A LinearLayout that paints a drawable over the edge strips that system window insets cover, on
 * top of its children. The drawable comes from the insetForeground attribute in readAttributes,
 * which also turns drawing off. fitSystemWindows keeps a copy of the insets, turns drawing back on
 * if the drawable exists, and asks for a redraw. draw paints the top, bottom, left and right
 * strips in turn, and the attach and detach hooks set and clear the drawable's callback.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * One Rect is shared by the four strips, so a draw pass allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the same styleable as ScrimInsetsFrameLayout; the scrim drawable is its insetForeground
     * attribute. Drawing stays off until fitSystemWindows finds insets and a drawable.
     */
    private void readAttributes(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                                                                     R.styleable.ScrimInsetsFrameLayout,
                                                                     defStyle,
                                                                     0);
        if (attributes == null) {
            return;
        }
        scrimDrawable =
                attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // Returns the TypedArray to its pool; it must not be used after this line.
        attributes.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The linear children are drawn before the scrim, so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int topState = canvas.save();
            // Moving by the scroll offset pins the strips to the visible window area rather than
            // to the scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, (height - insets.bottom), width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, (height - insets.bottom));
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set((width - insets.right),
                            insets.top,
                            width,
                            (height - insets.bottom));
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas saved above, removing the translate.
            canvas.restoreToCount(topState);
        }
    }

    /**
     * Stores the insets and schedules a redraw of the scrim.
     *
     * @param insets The layout insets.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so the caller may reuse its Rect without moving the scrim.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a drawable exists, so a view with no scrim skips the draw
        // override.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true marks the insets as handled by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable request redraws of this view while it is attached; detaching
            // clears this so no reference to the view is kept.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface InsetsCallback {
    }

}
