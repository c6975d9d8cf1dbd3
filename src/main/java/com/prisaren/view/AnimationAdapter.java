/*
 * Decorates another BaseAdapter, forwarding every data, id, view-type and observer call to it.
 * getView takes the wrapped adapter's row and, the first time a position is served, starts an
 * AnimatorSet on that view. The set plays the subclass's getAnimators results alongside an alpha
 * fade from 0 to 1, all with getAnimationDurationMillis. Rows requested within one delay of the
 * previous request form a burst, and mLastStart and mPending give each row in a burst a start
 * delay one step later than the row before. setAbsListView only stores a list for getAbsListView
 * to return.
 */
package com.prisaren.view;

import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Wraps an adapter and animates each row the first time it appears: the subclass's animators
 * together with a fade-in, rows that appear together starting one delay apart.
 */
public abstract class AnimationAdapter extends BaseAdapter {

    /**
     * The adapter that all data, ids, view types and observers come from; this class adds only the
     * animation on top.
     */
    private final BaseAdapter mDecoratedBaseAdapter;
    private AbsListView mAbsListView;
    /**
     * Positions already animated. A position is marked before its animation starts, so recycled or
     * re-requested rows at that position never animate again. Keys are positions, not item ids, so
     * a new item that lands on an old position is not animated.
     */
    private final SparseBooleanArray mAnimated = new SparseBooleanArray();
    /**
     * Wall-clock time of the most recent animation request, used to decide whether the next row
     * joins the same burst.
     */
    private long mLastStart;
    /**
     * Rows already scheduled in the current burst; the next row's start delay is this count times
     * the delay.
     */
    private int mPending;

    public AnimationAdapter(BaseAdapter baseAdapter) {
        mDecoratedBaseAdapter = baseAdapter;
    }

    public void setAbsListView(AbsListView listView) {
        mAbsListView = listView;
    }

    public AbsListView getAbsListView() {
        return mAbsListView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDecoratedBaseAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDecoratedBaseAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mDecoratedBaseAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDecoratedBaseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDecoratedBaseAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDecoratedBaseAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mDecoratedBaseAdapter.getItemViewType(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDecoratedBaseAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mDecoratedBaseAdapter.getView(position, convertView, parent);
        if (!mAnimated.get(position)) {
            mAnimated.put(position, true);
            animate(parent, view);
        }
        return view;
    }

    private void animate(ViewGroup parent, View view) {
        long now = System.currentTimeMillis();
        // The gap is measured from the previous row, not from the burst start. With a 100 ms
        // delay, rows at 0, 20 and 40 ms get delays 0, 100 and 200 ms, but a row at 200 ms (160 ms
        // after the last) starts a new burst with delay 0.
        if (now - mLastStart > getAnimationDelayMillis()) {
            mPending = 0;
        }
        mLastStart = now;
        Animator[] childAnimators = getAnimators(parent, view);
        // The subclass animators are copied first and the fade is appended last, so the array is
        // one longer than what getAnimators returns.
        Animator[] all = new Animator[childAnimators.length + 1];
        System.arraycopy(childAnimators, 0, all, 0, childAnimators.length);
        all[childAnimators.length] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(all);
        // Post-increment: the current count sets this row's delay, then grows for the next row.
        set.setStartDelay(mPending++ * getAnimationDelayMillis());
        // Duration set on the set applies to every child animator, overriding any duration the
        // subclass gave them.
        set.setDuration(getAnimationDurationMillis());
        set.start();
    }

    protected abstract long getAnimationDelayMillis();

    protected abstract long getAnimationDurationMillis();

    /**
     * Animators played on the row together with the fade; an empty array leaves only the fade.
     */
    public abstract Animator[] getAnimators(ViewGroup parent, View view);
}
