/*
 * A ScrollView that lets an optional listener veto touch interception one event at a time. When
 * the listener returns true, the view declines to intercept and the event goes on to its child.
 * With no listener set, or when the listener returns false, ScrollView's own rule decides.
 */
package com.prisaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollviewEdit extends ScrollView {

    /**
     * 拦截touch的监听器
     */
    public interface OnInterceptTouchEventListener {
        /**
         * 是否让ScrollView放行该事件
         *
         * @param ev
         * @return true,ScrollView不拦截；false按默认处理
         */
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    private OnInterceptTouchEventListener onInterceptTouchEventListener;

    public ScrollviewEdit(Context context) {
        // Passing null attributes sends views created in code through the same constructor as
        // inflated ones.
        this(context, null);
    }

    public ScrollviewEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener) {
        this.onInterceptTouchEventListener = onInterceptTouchEventListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (onInterceptTouchEventListener != null && onInterceptTouchEventListener.onInterceptTouchEvent(ev)) {
            // 不拦截，抛出事件
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
