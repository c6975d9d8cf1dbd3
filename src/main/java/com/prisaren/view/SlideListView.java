/*
 * With sliding turned on, each ACTION_DOWN picks the SlideView under the finger, and every event
 * of that gesture is offered to the row first. The list handles only the events the row does not
 * claim.
 */
package com.prisaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose SlideView rows can be slid open: with setSlideList(true) each gesture is handed
 * to the row it starts on, and a horizontal slide is not taken as a click or a scroll.
 */
public class SlideListView extends ListView {

    private boolean slideList;
    private SlideView focusedItemView;
    private boolean sliding;

    public SlideListView(Context context) {
        super(context);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSlideList(boolean slideList) {
        this.slideList = slideList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slideList) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sliding = false;
            focusedItemView = null;
            // pointToPosition gives an adapter position; subtracting the first visible position
            // turns it into a child index.
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                View child = getChildAt(position - getFirstVisiblePosition());
                if (child instanceof SlideView) {
                    focusedItemView = (SlideView) child;
                }
            }
        }
        if (focusedItemView != null && focusedItemView.onRequireTouchEvent(event)) {
            if (!sliding) {
                sliding = true;
                // Once the row claims the gesture, the list gets a single ACTION_CANCEL so it
                // drops its pressed state and its click and scroll tracking.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        // After a slide, the list still swallows events the row does not claim, until the next
        // ACTION_DOWN.
        return sliding || super.onTouchEvent(event);
    }
}
