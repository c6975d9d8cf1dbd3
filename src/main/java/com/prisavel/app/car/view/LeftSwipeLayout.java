/*
 * Reveals a side menu by scrolling the whole layout horizontally: scrollX 0 is closed, and scrollX
 * equal to the menu's measured width is fully open. Touches pass to the children until a move is
 * mostly horizontal and beyond the touch slop. Then the layout takes the gesture, tells its parent
 * not to intercept, and follows the finger. Releases and the public open and close calls animate
 * through one shared Scroller, which computeScroll drives frame by frame. Any new touch stops a
 * running animation first.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * List row that slides left to uncover a menu: the first child is the row's content and fills the
 * width, the second (the delete button) lies to its right. Released past half the menu's width the
 * row snaps open, else shut.
 */
public class LeftSwipeLayout extends FrameLayout {

    /** Closed: no part of the menu shows. */
    public static final int STATE_CLOSE = 0;
    /** Open, or being dragged open. */
    public static final int STATE_OPEN = 1;

    private final Scroller scroller;
    private final int touchSlop;
    private float downX, downY;
    /**
     * Scroll offset at the start of the gesture, so a drag on an open row continues from where the
     * row was.
     */
    private int downScrollX;
    private boolean dragging;

    public LeftSwipeLayout(Context context) {
        this(context, null);
    }

    public LeftSwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getState() {
        // Any offset other than zero counts as open, including a row stopped partway through an
        // animation.
        return getScrollX() == 0 ? STATE_CLOSE : STATE_OPEN;
    }

    private int getMenuWidth() {
        // Zero without a menu child, which clamps every drag at 0 and keeps the row shut.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // The menu starts just past the right edge, off screen; scrolling by up to its width
            // slides it into view while the content slides out to the left.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only records the start here; returning false lets the DOWN still reach the
                // children, so a tap on them works.
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalDrag(ev)) {
                    dragging = true;
                    // Keeps the enclosing list from taking over the gesture as a vertical scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isHorizontalDrag(ev)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Moving the finger left raises the offset. Example: with a 120px menu,
                    // starting open (downScrollX 120), a finger 50px to the right gives 70, inside
                    // the 0..120 clamp.
                    int x = downScrollX + (int) (downX - ev.getX());
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Halfway rule: with a 120px menu, a release at 70 opens and a release at 60
                    // or less closes.
                    if (getScrollX() > getMenuWidth() / 2) {
                        smoothOpen();
                    } else {
                        smoothClose();
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (getState() == STATE_OPEN) {
                        smoothClose();
                    } else {
                        performClick();
                    }
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        // Stops an animation in flight, so the new gesture starts from the current offset and does
        // not compete with the animation.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        downX = ev.getX();
        downY = ev.getY();
        downScrollX = getScrollX();
        dragging = false;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    public void smoothOpen() {
        // Animates from the current offset by whatever remains up to the menu width; invalidate
        // starts the computeScroll loop.
        scroller.startScroll(getScrollX(), 0, getMenuWidth() - getScrollX(), 0);
        invalidate();
    }

    public void smoothClose() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
        invalidate();
    }

    /**
     * Shuts the row at once, without animation (for recycled rows).
     */
    public void quickClose() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's current position and asks for another frame, until
        // the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
