/*
 * A LinearLayout that takes over a vertical drag from its children once the drag passes the touch
 * slop. It reports each step's change in y to an OnSwipeListener, then calls onFinish on release
 * or cancel. A listener must be set before any drag reaches onTouchEvent.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SwipeExpandLayout extends LinearLayout {

	private static final String TAG = SwipeExpandLayout.class.getSimpleName();
	
	private OnSwipeListener mOnSwipeListener;
	private float lastY = 0f;
	/**
	 * The default of 10px is replaced by the system's scaled touch slop only in the three-argument
	 * constructor.
	 */
	private int mTouchSlop = 10;
	private boolean moving = false;

	private static final int STATE_MIN = 0;
	private static final int STATE_MID = 1;
	private static final int STATE_MAX = 2;

	@SuppressWarnings("unused")
	private int state = STATE_MIN;

	public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
		mOnSwipeListener = onSwipeListener;
	}

	public SwipeExpandLayout(Context context) {
		super(context);
	}
	

	public SwipeExpandLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeExpandLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the first crossing of the slop intercepts; returning true routes later events
			// to onTouchEvent, and moving is reset on up or cancel.
			if (!moving && Math.abs(ev.getY() - lastY) > mTouchSlop) {
				moving = true;
				lastY = ev.getY();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The change since the last reported y is positive when the finger moves down: lastY
			// 100 and y 112 give onSwipe(12), then lastY becomes 112.
			float y = event.getY() - lastY;
			if (y != 0f) {
				Log.d(TAG, "onTouchEvent: " + (event.getY() - lastY));
				mOnSwipeListener.onSwipe(y);
				lastY = event.getY();
			}
			// Returning true keeps the move events coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moving = false;
			mOnSwipeListener.onFinish();
			break;
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		}
		return false;
	}

	public interface OnSwipeListener {
		public void onSwipe(float y);

		public void onFinish();
	}

}
