/*
 * getView inflates the row layout once per recycled view, stores its two containers in a
 * ViewHolder, and fills them from the subclass's getTitleView and getContentView. A click listener
 * attached at inflation toggles the content container and passes the new state to onActionClick,
 * which records it in mExpandedIds. getView reads that set back, so recycled rows show the right
 * state. The item list passed in is used directly, not copied.
 */
package com.prisaren.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of a title part and a content part (the two containers of the row layout); a click on a row
 * shows or hides its content. Rows start collapsed and keep their state by item id.
 */
public abstract class ExpandableListItemAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final int mLayoutResId;
    private final int mTitleParentResId;
    private final int mContentParentResId;
    private final List<T> mItems;
    /**
     * Holds ids from getItemId, which are positions, so the expanded state follows positions
     * rather than items when the list changes.
     */
    private final Set<Long> mExpandedIds = new HashSet<Long>();

    protected ExpandableListItemAdapter(Context context, int layoutResId, int titleParentResId,
            int contentParentResId, List<T> items) {
        mContext = context;
        mLayoutResId = layoutResId;
        mTitleParentResId = titleParentResId;
        mContentParentResId = contentParentResId;
        // A null list becomes an empty one, so getCount never fails.
        mItems = items == null ? new ArrayList<T>() : items;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isContentVisible(int position) {
        return mExpandedIds.contains(getItemId(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
            holder = new ViewHolder();
            holder.titleParent = (ViewGroup) view.findViewById(mTitleParentResId);
            holder.contentParent = (ViewGroup) view.findViewById(mContentParentResId);
            view.setTag(holder);
            // Set once per inflated row. It reads the holder from the tag, so it always acts on
            // the item last bound to this view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder h = (ViewHolder) v.getTag();
                    // The new state is the opposite of what the row shows now.
                    boolean visible = h.contentParent.getVisibility() != View.VISIBLE;
                    h.contentParent.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // A subclass that overrides onActionClick must call super, or the state is
                    // lost on the next bind.
                    onActionClick(v, h.itemId, visible);
                }
            });
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Refreshed on every bind, because a recycled row may now show another item.
        holder.itemId = getItemId(position);

        View titleView = getTitleView(position, holder.titleView, holder.titleParent);
        // If the subclass hands back the convertView it was given, the remove-and-add is skipped.
        if (titleView != holder.titleView && !isInside(titleView, holder.titleParent)) {
            holder.titleParent.removeAllViews();
            holder.titleParent.addView(titleView);
        }
        holder.titleView = titleView;

        View contentView = getContentView(position, holder.contentView, holder.contentParent);
        if (contentView != holder.contentView && !isInside(contentView, holder.contentParent)) {
            holder.contentParent.removeAllViews();
            holder.contentParent.addView(contentView);
        }
        holder.contentView = contentView;

        // Applies the recorded state and overrides whatever visibility the recycled row had
        // before.
        holder.contentParent.setVisibility(isContentVisible(position) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Called after a click has shown (isContentVisible true) or hidden the row's content; records
     * the new state.
     */
    protected void onActionClick(View view, long itemId, boolean isContentVisible) {
        if (isContentVisible) {
            mExpandedIds.add(itemId);
        } else {
            mExpandedIds.remove(itemId);
        }
    }

    /**
     * A view taken from the row layout itself stays where it is; another view replaces the
     * container's children.
     */
    private static boolean isInside(View view, ViewGroup container) {
        // Walks up the ancestors. The instanceof test runs before the next cast, so reaching a
        // non-View parent such as the window root ends the walk with false. A view without a
        // parent also returns false and is added.
        for (Object p = view.getParent(); p != null; p = ((View) p).getParent()) {
            if (p == container) {
                return true;
            }
            if (!(p instanceof View)) {
                return false;
            }
        }
        return false;
    }

    public abstract View getTitleView(int position, View convertView, ViewGroup parent);

    public abstract View getContentView(int position, View convertView, ViewGroup parent);

    private static class ViewHolder {
        ViewGroup titleParent;
        ViewGroup contentParent;
        View titleView;
        View contentView;
        long itemId;
    }
}
