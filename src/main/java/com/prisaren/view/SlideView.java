/*
 * The row is a horizontal LinearLayout whose content fills the width and whose holder sits just
 * past the right edge. Sliding scrolls the whole row between 0 and holderWidth.
 * onRequireTouchEvent moves the row directly while the finger is down. On release, smoothScrollTo
 * hands the motion to the Scroller, and computeScroll replays it frame by frame.
 */
package com.prisaren.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.solveren.enen.R;

/**
 * List row that slides left to uncover a "删除" holder (id R.id.holder) behind its right edge. It
 * moves with the touch events its SlideListView hands it; released past half the holder's width
 * it opens, else it shuts. The listener hears each change of state.
 */
public class SlideView extends LinearLayout {

    public interface OnSlideListener {
        /**
         * Statuses passed to onSlide: START_SCROLL on every touch down, and ON or OFF on every
         * release, a plain tap included.
         */
        int SLIDE_STATUS_OFF = 0;
        int SLIDE_STATUS_START_SCROLL = 1;
        int SLIDE_STATUS_ON = 2;

        void onSlide(View view, int status);
    }

    /** A move counts as a slide when it is this many times wider than it is tall. */
    private static final int TAN = 2;

    private final FrameLayout viewContent;
    private final int holderWidth;
    private final Scroller scroller;
    private OnSlideListener onSlideListener;
    private float lastX, lastY;
    private boolean sliding;

    public SlideView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        scroller = new Scroller(context);
        // 120dp converted to pixels, e.g. 360px at density 3.
        holderWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
                getResources().getDisplayMetrics()));
        viewContent = new FrameLayout(context);
        addView(viewContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        RelativeLayout holder = new RelativeLayout(context);
        holder.setId(R.id.holder);
        holder.setBackgroundColor(Color.rgb(0xE8, 0x3E, 0x3E));
        TextView delete = new TextView(context);
        delete.setText("删除");
        delete.setTextColor(Color.WHITE);
        delete.setGravity(Gravity.CENTER);
        holder.addView(delete, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(holder, new LayoutParams(holderWidth, LayoutParams.MATCH_PARENT));
    }

    public void setContentView(View view) {
        viewContent.addView(view);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    /**
     * Shuts the row (animated) if it is open.
     */
    public void shrink() {
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    /**
     * Follows one touch event of a gesture on this row; true while the gesture is a slide.
     */
    public boolean onRequireTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during the settle animation stops the row where it is, so the finger
                // picks it up from there.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                sliding = false;
                if (onSlideListener != null) {
                    onSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                // Example: dx 10 with dy 4 counts as a slide (10 >= 8), but dy 6 does not. Once a
                // slide starts, later moves follow the finger whatever their direction.
                if (sliding || Math.abs(dx) >= Math.abs(dy) * TAN) {
                    sliding = true;
                    // A finger moving left (negative dx) raises scrollX and uncovers more of the
                    // holder; the clamp keeps the row between shut and fully open.
                    int newScrollX = (int) (getScrollX() - dx);
                    scrollTo(Math.max(0, Math.min(holderWidth, newScrollX)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a 360px holder, a release at 200 opens the row (200 - 180 > 0) and a
                // release at 150 shuts it; exactly half also shuts it.
                boolean open = getScrollX() - holderWidth * 0.5 > 0;
                smoothScrollTo(open ? holderWidth : 0);
                if (onSlideListener != null) {
                    onSlideListener.onSlide(this, open ? OnSlideListener.SLIDE_STATUS_ON : OnSlideListener.SLIDE_STATUS_OFF);
                }
                break;
        }
        // Stored on every event, so ACTION_DOWN sets the starting point for the first move.
        lastX = x;
        lastY = y;
        return sliding;
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        // The duration is 3 ms per pixel; e.g. settling from 200 to 360 takes 480 ms.
        scroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called while drawing. Each step scrolls to the Scroller's current position and asks for
        // another frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
