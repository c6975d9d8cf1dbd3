/*
 * Builds its refresh header in code as a zero-height row and drives it from onTouchEvent. While
 * the list is at its top, vertical finger movement resizes the header instead of scrolling the
 * list. On release the code either starts a refresh, which holds the header at its ready height
 * until stopRefresh is called, or folds the header back. A separate counter tracks upward pulls at
 * the last row for onLoadMore. One listener receives both callbacks.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Chat list with pull-down loading of earlier messages: pulled down from the top past the header's
 * height and released, it shows "正在加载..." and calls onRefresh until stopRefresh. With pull-load
 * enabled, pulling up at the last row and releasing calls onLoadMore.
 */
public class MsgListView extends ListView {

    public interface MsgListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * The header grows by half the finger travel: a 120px pull down adds 60px.
     */
    private static final float DRAG_RATE = 0.5f;

    private MsgListViewListener listener;
    private boolean pullLoadEnable;
    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    /**
     * 50dp in pixels. The header must reach it to start a refresh, and upward pulls at the bottom
     * must exceed it to load more.
     */
    private final int headerReadyHeight;
    /**
     * -1 means no position has been recorded yet.
     */
    private float lastY = -1;
    private float pullUp;
    private boolean refreshing;
    private boolean pulled;

    public MsgListView(Context context) {
        this(context, null);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MsgListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        headerReadyHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(GONE);
        headerText = new TextView(context);
        header.addView(headerProgress);
        header.addView(headerText);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Added as a non-selectable header, so it takes no clicks but still counts in the
        // adapter's count and positions.
        addHeaderView(header, null, false);
    }

    public void setXListViewListener(MsgListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        this.pullLoadEnable = enable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Ends the loading state and folds the header away.
     */
    public void stopRefresh() {
        // Cleared before setHeaderHeight so the prompt text is reset along with the height.
        refreshing = false;
        headerProgress.setVisibility(GONE);
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        // Never negative, so pushing the header back up stops at fully folded.
        lp.height = Math.max(0, height);
        header.setLayoutParams(lp);
        // While refreshing, the loading text set on release is left alone.
        if (!refreshing) {
            headerText.setText(lp.height >= headerReadyHeight ? "松开加载更多" : "下拉加载更多");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pullUp = 0;
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Covers a move whose DOWN never reached this method; the first delta is then
                // zero.
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                // Raw screen coordinates keep the deltas independent of the list moving under the
                // finger.
                lastY = ev.getRawY();
                int headerHeight = header.getLayoutParams().height;
                // Once the header is visible, moves in either direction resize it; while it is
                // folded, only a downward move at the top starts it.
                if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || dy > 0)) {
                    setHeaderHeight(headerHeight + (int) (dy * DRAG_RATE));
                    // Keeps row 0 at the top while the header changes height.
                    setSelection(0);
                    pulled = true;
                    // Consumed, so the list itself does not scroll during the pull.
                    return true;
                }
                if (pullLoadEnable && getAdapter() != null && getLastVisiblePosition() == getAdapter().getCount() - 1
                        && dy < 0) {
                    pullUp -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // A release at or beyond the ready height sets the header to exactly 50dp, shows
                // the loading text and calls onRefresh once. refreshing then blocks new pulls
                // until stopRefresh.
                if (!refreshing && header.getLayoutParams().height >= headerReadyHeight) {
                    // Set before setHeaderHeight so the "正在加载..." text is not overwritten by the
                    // pull prompt.
                    refreshing = true;
                    headerProgress.setVisibility(VISIBLE);
                    headerText.setText("正在加载...");
                    setHeaderHeight(headerReadyHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                // Checked apart from the refresh branch, so one release can trigger both
                // callbacks.
                if (pullUp > headerReadyHeight && listener != null) {
                    listener.onLoadMore();
                }
                pullUp = 0;
                // The list never saw the pull's moves, so it gets a CANCEL instead of the UP,
                // which keeps the release from counting as a tap on a row.
                if (pulled) {
                    pulled = false;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    boolean handled = super.onTouchEvent(cancel);
                    cancel.recycle();
                    return handled;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
