/*
 * Turns a vertical pull on a scrollable view into a refresh request. It hosts one direct ViewGroup
 * whose first child is a header row and whose second child is the scrollable target. While the
 * target sits at its top, drags are intercepted and the whole direct child is shifted down so the
 * header slides into view, with its labels changing once the pull reaches the header height.
 * Releasing past that height switches the header to a progress state and calls the listener. The
 * caller ends the refresh with setRefreshing(false), which hides the header and stores the time
 * later shown as the last-update hint, so setSp and setLastTimePrefName must be called first.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prisaren.util.LogUtils;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MySwipeRefreshLayout extends ViewGroup {

    private static final String TAG = MySwipeRefreshLayout.class.getSimpleName();
    private static final float DECELERATE_INTERPOLATION_FACTOR = 2f;
    private static final float ACCELERATE_INTERPOLATION_FACTOR = 1.5f;
    private static final int[] LAYOUT_ATTRS = new int[] {
        android.R.attr.enabled
    };
    /**
     * Second child of the direct child; ensureTarget finds it lazily, and canChildScrollUp tests
     * it before any drag is taken.
     */
    private View mTarget;
    private OnRefreshListener mListener;
    private int mTouchSlop;
    private boolean mRefreshing = false;
    private int mMediumAnimationDuration;
    /**
     * Top of the direct child as last placed by a drag or animation; onLayout positions the child
     * from it, so a relayout keeps a partial pull, and a value of 0 puts the child back at the
     * padding edge.
     */
    private int mCurrentTargetOffsetTop;

    /**
     * Y of the previous handled move, used only to tell whether the finger is now travelling up.
     */
    private float mPrevY;

    private final DecelerateInterpolator mDecelerateInterpolator;
    private final AccelerateInterpolator mAccelerateInterpolator;
    /**
     * Header height in pixels; it is both the pull distance that arms a refresh and the cap on how
     * far the content is shifted.
     */
    private int mRefreshViewHeight;
    private TextView mRefreshViewText;
    private ImageView mRefreshViewImage;
    private ProgressBar mRefreshViewProgress;
    private TextView mRefreshViewLastTime;
    /**
     * Header top plus top padding, captured once by ensureTarget; the return animation ends at
     * this value.
     */
    private int mOriginalOffsetTop;
    /**
     * Copy of the ACTION_DOWN event that anchors every drag distance; it is recycled and cleared
     * on ACTION_UP or ACTION_CANCEL, and while it is null the release distance counts as zero.
     */
    private MotionEvent mDownEvent;
    /**
     * Start top for the return animation, set by animateOffsetToStartPosition.
     */
    private int mFrom;
    /**
     * Set while returning to start; it blocks drag handling until the next ACTION_DOWN clears it.
     */
    private boolean mReturningToStart;
    private LinearLayout mRefreshView;
    /**
     * Store for the last refresh time; nothing sets it by default, so it has to be supplied
     * through setSp.
     */
    private SharedPreferences sp;
    private String lastTimePrefName;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Minimum finger travel before a move counts as a pull.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMediumAnimationDuration =
            getResources().getInteger(android.R.integer.config_mediumAnimTime);

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // The density is multiplied before the cast to int, so a density of 1.5 gives 1.5 * 80 = 120 px;
        // only the final pixel value is truncated.
        mRefreshViewHeight = (int) (m.density * 80);

        // A ViewGroup skips its own drawing by default; this clears that flag.
        setWillNotDraw(false);
        mDecelerateInterpolator = new DecelerateInterpolator(DECELERATE_INTERPOLATION_FACTOR);
        mAccelerateInterpolator = new AccelerateInterpolator(ACCELERATE_INTERPOLATION_FACTOR);

        // Reads only android:enabled; when the attribute is absent the layout stays enabled.
        final TypedArray a = context.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
        setEnabled(a.getBoolean(0, true));
        a.recycle();
    }

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops any queued return-to-start run so it cannot fire against views from an earlier
        // attachment.
        removeCallbacks(mReturnToStartPosition);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any queued return-to-start run so it cannot fire after the layout leaves its
        // window.
        removeCallbacks(mReturnToStartPosition);
    }

    /**
     * Animates the direct child from the target's current top plus padding back to
     * mOriginalOffsetTop, and raises mReturningToStart so drags are ignored until the next touch
     * down.
     */
    private final Runnable mReturnToStartPosition = new Runnable() {
        @Override
        public void run() {
            mReturningToStart = true;
            animateOffsetToStartPosition(mTarget.getTop() + getPaddingTop(),
                    mReturnToStartPositionListener);
        }
    };

    // Cancel the refresh gesture and animate everything back to its original state.
    private final Animation.AnimationListener mReturnToStartPositionListener = new BaseAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Once the target content has returned to its start position, the refresh
            // state is cleared and the refresh header disappears.
            mRefreshing = false;
            mCurrentTargetOffsetTop = 0;
            mRefreshView.setVisibility(GONE);
        }
    };

    /**
     * Reuses one shared animation object, so a new call restarts it from the new start point; it
     * runs on the direct child for the medium animation duration with deceleration.
     */
    private void animateOffsetToStartPosition(int from, Animation.AnimationListener listener) {
        mFrom = from;
        mAnimateToStartPosition.reset();
        mAnimateToStartPosition.setDuration(mMediumAnimationDuration);
        mAnimateToStartPosition.setAnimationListener(listener);
        mAnimateToStartPosition.setInterpolator(mDecelerateInterpolator);
        getChildAt(0).startAnimation(mAnimateToStartPosition);
    }

    private final Animation mAnimateToStartPosition = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int targetTop = 0;
            // Interpolates from mFrom to mOriginalOffsetTop; for example, going from 200 to 0 at
            // interpolated time 0.5 gives 200 + (int)(-200 * 0.5) = 100. When mFrom already equals
            // the original top, the goal is 0 instead.
            if (mFrom != mOriginalOffsetTop) {
                targetTop = (mFrom + (int)((mOriginalOffsetTop - mFrom) * interpolatedTime));
            }
            // The step is measured against the target's top but applied to the direct child, and
            // it is clipped so that top plus offset never falls below 0.
            int offset = targetTop - mTarget.getTop();
            final int currentTop = mTarget.getTop();
            if (offset + currentTop < 0) {
                offset = 0 - currentTop;
            }
            setTargetOffsetTopAndBottom(offset);
        }
    };

    public interface OnRefreshListener {
        public void onRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Notify the widget that refresh state has changed.
     *
     * @param refreshing
     */
    public void setRefreshing(boolean refreshing) {
        // Repeating the current value does nothing, so the time is written once for each refresh
        // that ends.
        if (mRefreshing != refreshing) {
            ensureTarget();
            mRefreshing = refreshing;
            if (mRefreshing) {
                // Entering refresh swaps the arrow for the progress bar and shows the refreshing
                // label; the header keeps whatever visibility the drag gave it.
                mRefreshViewImage.setVisibility(View.GONE);
                mRefreshViewProgress.setVisibility(View.VISIBLE);
                mRefreshViewText
                    .setText(R.string.pull_to_refresh_refreshing_label_1);
            } else {
                mRefreshView.setVisibility(View.GONE);
                // commit writes synchronously; sp and lastTimePrefName must already be set here.
                sp.edit().putLong(lastTimePrefName, System.currentTimeMillis()).commit();
            }
        }
    }

    /**
     * @return Whether the SwipeRefreshWidget is actively showing refresh
     *         progress.
     */
    public boolean isRefreshing() {
        return mRefreshing;
    }

    private void ensureTarget() {
        // The scrollable content is the second child of the single direct child.
        if (mTarget == null) {
            // Throws once there are more than two children, except in the layout editor.
            if (getChildCount() > 2 && !isInEditMode()) {
                throw new IllegalStateException(
                    "SwipeRefreshLayout can host only one direct child");
            }
            // Child 0 must be a ViewGroup whose first child is a LinearLayout holding the header
            // views and whose second child is the target.
            mTarget = ((ViewGroup) getChildAt(0)).getChildAt(1);
        }
        // The refresh header is the first child of the single direct child.
        if (mRefreshView == null) {
            mRefreshView = (LinearLayout) ((ViewGroup) getChildAt(0)).getChildAt(0);
            mRefreshViewText = (TextView) mRefreshView
                .findViewById(R.id.pull_to_refresh_text);
            mRefreshViewImage = (ImageView) mRefreshView
                .findViewById(R.id.pull_to_refresh_image);
            mRefreshViewProgress = (ProgressBar) mRefreshView
                .findViewById(R.id.pull_to_refresh_progress);
            mRefreshViewLastTime = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_hint);
            mRefreshViewImage.setMinimumHeight(50);
            mRefreshViewText
                .setText(R.string.pull_to_refresh_tap_label_1);

            // Taken on the first call only, so it reflects the header position at that moment.
            mOriginalOffsetTop = mRefreshView.getTop() + getPaddingTop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = this.getMeasuredWidth();
        final int height = this.getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        final View child = this.getChildAt(0);
        final int childLeft = this.getPaddingLeft();
        // The vertical position carries the current drag or animation offset.
        final int childTop = this.mCurrentTargetOffsetTop + this.getPaddingTop();
        final int childWidth = width - this.getPaddingLeft() - this.getPaddingRight();
        final int childHeight = height - this.getPaddingTop() - this.getPaddingBottom();
        // The child's height is the space inside the padding plus one header height, whether or
        // not the header is visible.
        child.layout(childLeft, childTop,
                childLeft + childWidth, childTop + childHeight + mRefreshViewHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 2 && !isInEditMode()) {
            throw new IllegalStateException("SwipeRefreshLayout can host only one direct child");
        }
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY);
            // Measuring adds the header height only while the header is visible; with 800 px
            // inside the padding and a 120 px header, that gives 920 when visible and 800 when
            // gone.
            final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop()
                    - getPaddingBottom() + (mRefreshView != null && mRefreshView.getVisibility() == View.VISIBLE ? mRefreshViewHeight : 0),
                    MeasureSpec.EXACTLY);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * @return Whether it is possible for the child view of this layout to
     *         scroll up. Override this if the child view is a custom view.
     */
    public boolean canChildScrollUp() {
        final boolean canScrollUp;
        // Below API 14, a list can scroll up if it has rows and either its first row is past
        // position 0 or its top row sits above the list padding, and other views check scrollY.
        // From API 14 on, direction -1 asks about scrolling toward the top.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (mTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mTarget;
                canScrollUp = absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                canScrollUp = mTarget.getScrollY() > 0;
            }
        } else {
            canScrollUp = ViewCompat.canScrollVertically(mTarget, -1);
        }
        return canScrollUp;
    }

    public boolean canChildScrollDown() {
        final boolean canScrollDown;
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (mTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mTarget;
                canScrollDown = absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
            } else {
                canScrollDown = mTarget.getScrollY() > 0;
            }
        } else {
            // Direction 1 asks whether the target can scroll further toward its end.
            canScrollDown = ViewCompat.canScrollVertically(mTarget, 1);
        }
        return canScrollDown;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();

        boolean handled = false;
        // A new touch down ends the blocked state set by the return-to-start runnable.
        if (mReturningToStart && ev.getAction() == MotionEvent.ACTION_DOWN) {
            mReturningToStart = false;
        }

        // Drags are taken only while the layout is enabled, not returning, and the target is
        // already at its top. A true result from onTouchEvent intercepts the gesture, so later
        // events go to onTouchEvent directly.
        if (isEnabled() && !mReturningToStart
            && !canChildScrollUp()) {
            handled = onTouchEvent(ev);
        }

        if (!handled) {
            handled = super.onInterceptTouchEvent(ev);
        }

        return handled;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean handled = false;
        final float eventY = event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A copy is kept because the framework reuses the passed event; the copy is recycled
            // on release.
            mDownEvent = MotionEvent.obtain(event);
            mPrevY = mDownEvent.getY();
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            final float yDiff = mDownEvent != null ? eventY - mDownEvent.getY() : 0;
            // A release at least one header height below the down point starts a refresh; with a
            // 120 px header, a 130 px drag refreshes while a 100 px drag only resets. Cancel
            // events use the same test.
            if (yDiff >= mRefreshViewHeight) {
                startRefresh();
                handled = true;
            } else {
                // cancel refresh
                mCurrentTargetOffsetTop = 0;
                // Hiding the header requests a new layout, which places the child using the zeroed
                // offset.
                mRefreshView.setVisibility(View.GONE);
            }
            if (mDownEvent != null) {
                mDownEvent.recycle();
                mDownEvent = null;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDownEvent != null && !mReturningToStart) {
                final float yDiff2 = eventY - mDownEvent.getY();
                // Moves within the touch slop are ignored and left to the target.
                if (yDiff2 > mTouchSlop) {
                    mRefreshView.setVisibility(View.VISIBLE);
                    float offset = yDiff2;
                    // While the finger moves back up, the slop is subtracted; for example, yDiff2
                    // of 50 with a slop of 8 gives 42 going up and 50 going down.
                    if (mPrevY > eventY) {
                        offset = yDiff2 - mTouchSlop;
                    }
                    // The offset is a distance from the down point, not a delta, because
                    // updateContentOffsetTop positions the child from it directly.
                    updateContentOffsetTop((int) (offset));
                    mPrevY = event.getY();
                    handled = true;
                }
            }
            break;
        default:
            break;
        }
        return handled;
    }

    private void startRefresh() {
        setRefreshing(true);
        // The listener is called without a null check, so one must be set before a pull can
        // complete.
        mListener.onRefresh();
    }

    /**
     * the content is equivalent to the list
     *
     * @param overscrollTop
     */
    private void updateContentOffsetTop(int overscrollTop) {
        final int currentTop = getChildAt(0).getTop();
        LogUtils.d("test", "targetTop =" + overscrollTop + ", currentTop = " + currentTop + ", height " + mRefreshViewHeight);
        // The pull is clamped to 0 through mRefreshViewHeight, and the child is then moved so its
        // top ends at that pull minus the header height. With a 120 px header, a 60 px pull leaves
        // the top at -60, and a pull of 120 or more leaves it at 0.
        int targetTop = overscrollTop;
        // At full height the header shows the release label and the up arrow; in between it shows
        // the pull label, the down arrow and the last-update hint.
        if (targetTop >= mRefreshViewHeight) {
            targetTop = mRefreshViewHeight;
            mRefreshViewText
                .setText(R.string.pull_to_refresh_release_label_1);
            mRefreshViewImage
                .setImageResource(R.drawable.ic_pulltorefresh_arrow);
            mRefreshViewImage.setVisibility(View.VISIBLE);
            mRefreshViewProgress.setVisibility(View.GONE);
        } else if (targetTop < 0) {
            targetTop = 0;
        } else {
            mRefreshViewText
                .setText(R.string.pull_to_refresh_pull_label_1);
            mRefreshViewImage
                .setImageResource(R.drawable.ic_pulltorefresh_arrow_down);
            mRefreshViewLastTime.setText(getLastTimeHint());
            mRefreshViewLastTime.setVisibility(View.VISIBLE);
            mRefreshViewImage.setVisibility(View.VISIBLE);
            mRefreshViewProgress.setVisibility(View.GONE);
        }
        setTargetOffsetTopAndBottom(targetTop - currentTop - mRefreshViewHeight);
    }

    private void setTargetOffsetTopAndBottom(int offset) {
        getChildAt(0).offsetTopAndBottom(offset);
        // The new top is recorded so that onLayout places the child from it.
        mCurrentTargetOffsetTop = getChildAt(0).getTop();
    }

    /**
     * Empty callbacks, so anonymous listeners override only the ones they need.
     */
    private class BaseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Both patterns use the 12-hour hh field and a Chinese locale.
     */
    private final SimpleDateFormat today = new SimpleDateFormat("今日hh:mm", Locale.CHINA);
    private final SimpleDateFormat lastDay = new SimpleDateFormat("MM月dd日 hh:mm", Locale.CHINA);

    private String getLastTimeHint() {
        long cur = System.currentTimeMillis();
        // -1 comes back when nothing has been stored, and the hint is then empty.
        long lastUpdate = sp.getLong(lastTimePrefName, -1);
        LogUtils.d(TAG, "last update period  = " + (cur - lastUpdate));
        if (lastUpdate > 0) {
            // Under a minute shows a fixed one-minute text; under an hour shows whole minutes, so
            // 330000 ms / 60000 gives 5.
            if (cur - lastUpdate < 1 * 60 * 1000) {
                return getContext().getString(R.string.last_update, "1分钟前");
            } else if (cur - lastUpdate < 60 * 60 * 1000) {
                return getContext().getString(R.string.last_update, (cur - lastUpdate) / (60 * 1000) + "分钟前");
            }
            Date curD = new Date(cur);
            Date lastD = new Date(lastUpdate);
            // Date.getDay returns the day of the week, so the today pattern is chosen whenever
            // both times share a weekday; otherwise month and day are shown.
            if (curD.getDay() == lastD.getDay()) {
                return getContext().getString(R.string.last_update, today.format(lastD));
            } else {
                return getContext().getString(R.string.last_update, lastDay.format(lastD));
            }
        }
        return "";
    }

    public void setSp(SharedPreferences sp) {
        this.sp = sp;
    }

    public String getLastTimePrefName() {
        return lastTimePrefName;
    }

    public void setLastTimePrefName(String lastTimePrefName) {
        this.lastTimePrefName = lastTimePrefName;
    }
}
