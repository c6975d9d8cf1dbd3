/*
 * Shows a list that grows page by page, with the most recently appended item at the top.
 * Subclasses provide row creation and binding. The first getCount call requests page 1 through
 * OnPageMissListener. After that, ListViewOnScrollListenerHelper calls handlePageMiss whenever the
 * list bottom is reached. The page number comes from how many items are held. A set of
 * already-requested pages stops duplicate requests, and a waiting flag allows only one request in
 * flight. Removing items moves page boundaries, so the next request refetches the page where the
 * gap now falls and skips the entries already held. A short or empty page marks the end of the
 * list.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 分页的Adapter
 */

public abstract class HistoryPagedAdapter<Item> extends BaseAdapter {

    /**
     * Kept in arrival order. getItem and the remove methods reverse positions, so display position
     * 0 is the last element.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final int pageSize;

    private OnPageMissListener onPageMissListener;
    /**
     * Pages already requested. If a computed page is in this set again, the list did not grow past
     * that page's boundary.
     */
    private final HashSet<Integer> requestedPageMiss = new HashSet<>();
    private OnLastPageListener onLastPageListener;
    private boolean hasLoadingView = false;
    private boolean areAllItemsShown = false;
    /**
     * Kept true until the first request, so that getCount triggers loading page 1 by itself.
     */
    private boolean firstPageMiss = true;
    private boolean hasItemRemoved = false;
    /**
     * Set while a request is outstanding. Further page misses are ignored until feedPage or
     * notifyNoMorePages clears it.
     */
    private boolean waitingForPageFeed = false;
    /**
     * The number of leading items of the refetched page that are already held, and so must be
     * dropped when that page arrives.
     */
    private int numHandledInPage = 0;

    public HistoryPagedAdapter(Context context, int pageSize) {
        inflater = LayoutInflater.from(context);
        this.pageSize = pageSize;
    }

    public void setOnPageMissListener(OnPageMissListener onPageMissListener){
        this.onPageMissListener = onPageMissListener;
    }

    public OnPageMissListener getOnPageMissListener() {
        return onPageMissListener;
    }

    public OnLastPageListener getOnLastPageListener() {
        return onLastPageListener;
    }

    public void setOnLastPageListener(OnLastPageListener onLastPageListener) {
        this.onLastPageListener = onLastPageListener;
    }

    /**
     * Computes the next page from the current count. For example, with pageSize 20 and 40 items
     * this gives page 3. If page 3 was already requested, onLastPage fires instead of a new
     * request.
     */
    public void handlePageMiss() {
        if (!waitingForPageFeed) {
            firstPageMiss = false;
            if (onPageMissListener != null) {
                if (hasItemRemoved) {
                    handlePageMissWhenItemHasBeenRemoved();
                } else {
                    int page = items.size() / pageSize + 1;
                    if (!requestedPageMiss.contains(page)) {
                        waitingForPageFeed = true;
                        onPageMissListener.onPageMiss(page, pageSize);
                        requestedPageMiss.add(page);
                    } else {
                        if (onLastPageListener != null) {
                            onLastPageListener.onLastPage();
                        }
                    }
                }
            } else {
                // Without a listener nothing can be loaded, so the list is marked complete.
                notifyNoMorePages();
            }
        }
    }

    /**
     * Example: pageSize 20 with 40 items held, and one removed, leaves 39. That gives page 2 and
     * clears the requested marks from page 3 on, stopping at the first page that was never
     * requested. numHandledInPage becomes 19, so only the last entry of the refetched page 2 is
     * appended.
     */
    private void handlePageMissWhenItemHasBeenRemoved() {
        int newRequestingPage = items.size() / pageSize + 1;
        for (int p = newRequestingPage + 1; requestedPageMiss.contains(p); p++) {
            // Forget about page p
            requestedPageMiss.remove(p);
        }
        numHandledInPage = items.size() % pageSize;
        hasItemRemoved = false;
        waitingForPageFeed = true;
        onPageMissListener.onPageMiss(newRequestingPage, pageSize);
    }

    /**
     * If a removal is pending, the given list is discarded and a fresh request for the shifted
     * page is made instead.
     */
    public void feedPage(List<Item> items) {
        if (hasItemRemoved) {
            handlePageMissWhenItemHasBeenRemoved();
        } else {
            if (items != null && items.size() > 0) {
                // The handled items are skipped only when the page holds at least that many.
                // Otherwise the whole page is appended.
                if (numHandledInPage > 0 && numHandledInPage <= items.size()) {
                    // Remove handled items for this page
                    this.items.addAll(items.subList(numHandledInPage, items.size()));
                    numHandledInPage = 0;
                } else {
                    this.items.addAll(items);
                }

                // The end test uses the size of the received page, not the trimmed size. Any page
                // shorter than pageSize ends loading.
                if (items.size() != pageSize) {
                    notifyNoMorePages();
                } else {
                    notifyDataSetChanged();
                }
            } else {
                notifyNoMorePages();
            }
            waitingForPageFeed = false;
        }
    }

    /**
     * Stops both automatic and scroll-driven loading until reset is called.
     */
    public void notifyNoMorePages() {
        areAllItemsShown = true;
        waitingForPageFeed = false;
        notifyDataSetChanged();
    }

    public boolean areAllItemsShown() {
        return areAllItemsShown;
    }

    /**
     * Clears everything and redraws, which is the same as reset(true).
     */
    public void rest() {
        reset(true);
    }

    /**
     * Returns to the initial state, so the next getCount requests page 1 again. Pass false to skip
     * the redraw when new data follows at once.
     */
    public void reset(boolean notify) {
        items.clear();
        requestedPageMiss.clear();
        hasLoadingView = false;
        areAllItemsShown = false;
        firstPageMiss = true;
        hasItemRemoved = false;
        numHandledInPage = 0;
        waitingForPageFeed = false;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getCount() {
        // getCount starts the first page load as a side effect, because the adapter is asked for
        // its count when it is first attached.
        if (!areAllItemsShown && firstPageMiss) {
            handlePageMiss();
        }
        return items != null ? items.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Reverses the order: with 3 items, position 0 returns items[2].
     */
    @Override
    public Item getItem(int position) {
        return items.get(items.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.loading, parent, false);
            }
        } else {
            Item item = getItem(position);
            if (convertView == null) {
                convertView = createView(inflater, parent);
            }
            bindView(convertView, item, position);
        }
        return convertView;
    }

    /**
     * Converts the display position to a storage index. It also marks the list as shifted, so the
     * next page request is recalculated.
     */
    public void removeItemAt(int position){
        if(position < items.size()){
            hasItemRemoved = true;
            items.remove(items.size() - 1 - position);
            notifyDataSetChanged();
        }
    }

    /**
     * Indices are sorted in descending order, so each removal leaves the lower indices still to be
     * removed valid. Example: with 5 items, display positions 0 and 2 map to indices 4 and 2, and
     * index 4 is removed first.
     */
    public void removeItemsAt(List<Integer> positionList){
        ArrayList<Integer> pos = new ArrayList<>();
        for (int p : positionList) {
            if (p < items.size()) {
                pos.add(items.size() - 1 - p);
            }
        }
        Collections.sort(pos);
        Collections.reverse(pos);
        for(Iterator<Integer> iter = pos.iterator(); iter.hasNext();){
            int i = iter.next();
            if(i < items.size()){
                items.remove(i);
                hasItemRemoved = true;
            }
        }
        if(hasItemRemoved){
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Only positions that hold an item are clickable.
        return position < items.size();
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    public abstract void bindView(View view, Item t, int position);

    public static final class ListViewOnScrollListenerHelper implements AbsListView.OnScrollListener {

        private final HistoryPagedAdapter<?> adapter;

        public ListViewOnScrollListenerHelper(HistoryPagedAdapter<?> pagedAdapter) {
            this.adapter = pagedAdapter;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last visible row is the final row. This can repeat while the list
            // stays at the bottom, but the waiting flag and the requested-page set stop duplicate
            // requests.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (!adapter.areAllItemsShown())
                    adapter.handlePageMiss();
            }
        }
    }

    /**
     * Called with a 1-based page number and the page size. The implementer must answer through
     * feedPage or notifyNoMorePages, or loading stays blocked.
     */
    public interface OnPageMissListener {

        void onPageMiss(int page, int pageSize);
    }

    /**
     * Called when the next page computed by handlePageMiss was already requested.
     */
    public interface OnLastPageListener {

        void onLastPage();
    }
}
