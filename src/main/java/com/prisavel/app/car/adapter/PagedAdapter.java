/*
 * Backs an Android list whose items arrive page by page, with one extra loading row at the end
 * while more pages may exist. The scroll helper calls handlePageMiss when the last row is visible.
 * That asks the OnPageMissListener for the next page and blocks further requests through
 * waitingForPageFeed until feedPage or notifyNoMorePages clears it. feedPage appends the results,
 * and a page shorter than pageSize ends paging. The first getCount call starts the first request
 * on its own. After removals, the next request re-asks for the partly held page and skips the
 * items already held.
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

public abstract class PagedAdapter<Item> extends BaseAdapter {

	/**
	 * Scroll listener that asks the adapter for the next page once the last row, which is the
	 * loading row while paging is open, comes into view.
	 */
	public static final class ListViewOnScrollListenerHelper implements AbsListView.OnScrollListener {

		private final PagedAdapter<?> adapter;

		public ListViewOnScrollListenerHelper(PagedAdapter<?> adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True when the visible window reaches the end, e.g. first 30 plus 10 visible of 40
			// total.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (!adapter.areAllItemsShown()) {
					adapter.handlePageMiss();
				}
			}
		}

	}

	public static interface OnPageMissListener {
		void onPageMiss(int lastPage, int pageSize);
	}

	private final ArrayList<Item> items = new ArrayList<Item>();
	private final int pageSize;
	private final LayoutInflater inflater;
	/**
	 * Page numbers already requested, so repeated scroll events at the end do not ask for the same
	 * page twice.
	 */
	private final HashSet<Integer> requestedPageMiss = new HashSet<Integer>();
	private OnPageMissListener onPageMissListener;
	private boolean hasLoadingView = false;
	private boolean areAllItemsShown = false;
	/**
	 * Stays true until the first request; getCount uses it to start loading the first page by
	 * itself.
	 */
	private boolean firstPageMiss = true;
	private boolean hasItemRemoved = false;
	/**
	 * Set while a request is out; blocks new requests until feedPage or notifyNoMorePages clears
	 * it.
	 */
	private boolean waitingForPageFeed = false;
	/**
	 * Count of the next page's items already held after removals, skipped when that page arrives.
	 */
	private int numHandledInPage = 0;

	public PagedAdapter(final Context context, final int pageSize) {
		this.inflater = LayoutInflater.from(context);
		this.pageSize = pageSize;
	}

	public void setOnPageMissListener(OnPageMissListener onPageMissListener) {
		this.onPageMissListener = onPageMissListener;
	}

	public OnPageMissListener getOnPageMissListener() {
		return onPageMissListener;
	}

	public void handlePageMiss() {
		if (waitingForPageFeed) {
			return;
		}
		firstPageMiss = false;
		if (onPageMissListener != null) {
			if (hasItemRemoved) {
				handlePageMissWhenItemHasBeenRemoved();
			} else {
				// Next page index from the items held, e.g. 40 items with pageSize 20 asks for
				// page 2.
				final int page = items.size() / pageSize;
				if (!requestedPageMiss.contains(page)) {
					waitingForPageFeed = true;
					onPageMissListener.onPageMiss(page, pageSize);
					requestedPageMiss.add(page);
				}
			}
		} else {
			notifyNoMorePages();
		}
	}

	/**
	 * After removals the held count is no longer a multiple of pageSize, so this re-requests the
	 * partly held page. With pageSize 20 and 39 items it asks for page 1, sets numHandledInPage to
	 * 19 and clears recorded pages 2, 3 and onward so they can be asked for again.
	 */
	private void handlePageMissWhenItemHasBeenRemoved() {
		final int newRequestingPage = items.size() / pageSize;
		for (int p = newRequestingPage + 1; requestedPageMiss.contains(p); ++p) {
			requestedPageMiss.remove(p);
		}
		numHandledInPage = items.size() % pageSize;
		hasItemRemoved = false;
		waitingForPageFeed = true;
		onPageMissListener.onPageMiss(newRequestingPage, pageSize);
	}

	public void feedPage(final List<Item> items) {
		// The fed items are dropped and the partly held page is requested anew instead.
		if (hasItemRemoved) {
			handlePageMissWhenItemHasBeenRemoved();
		} else {
			if (items != null && items.size() > 0) {
				// Skips the items of this page already held; a count larger than the fed page
				// appends the whole page.
				if (numHandledInPage > 0 && numHandledInPage <= items.size()) {
					this.items.addAll(items.subList(numHandledInPage, items.size()));
					numHandledInPage = 0;
				} else {
					this.items.addAll(items);
				}
				// Judged on the fed list, so any page shorter than pageSize ends paging.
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

	public void feedPage(final List<Item> items, int countByPage) {
		// Marks the first request as done, so getCount does not start one itself.
		firstPageMiss = false;
		if (hasItemRemoved) {
			handlePageMissWhenItemHasBeenRemoved();
		} else {
			if (items != null && items.size() > 0) {
				if (numHandledInPage > 0 && numHandledInPage <= items.size()) {
					this.items.addAll(items.subList(numHandledInPage, items.size()));
					numHandledInPage = 0;
				} else {
					this.items.addAll(items);
				}
				if (items.size() != pageSize) {
					notifyNoMorePages();
				} else {
					notifyDataSetChanged();
				}
			} else {
				notifyNoMorePages();
			}
			// Also ends paging once the pages held reach countByPage, e.g. 45 items with pageSize
			// 20 make 3 pages, which ends paging at a countByPage of 3.
			if (Math.ceil((float) this.items.size() / pageSize) >= countByPage) {
				notifyNoMorePages();
			}
			waitingForPageFeed = false;
		}
	}

	public void notifyNoMorePages() {
		areAllItemsShown = true;
		waitingForPageFeed = false;
		notifyDataSetChanged();
	}

	public boolean areAllItemsShown() {
		return areAllItemsShown;
	}

	public void rest() {
		reset(true);
	}

	/**
	 * Clears all paging state; with notifyWorker false the list is not redrawn, and the next
	 * getCount requests page 0 again.
	 */
	public void reset(boolean notifyWorker) {
		items.clear();
		requestedPageMiss.clear();
		hasLoadingView = false;
		areAllItemsShown = false;
		firstPageMiss = true;
		hasItemRemoved = false;
		numHandledInPage = 0;
		waitingForPageFeed = false;

		if (notifyWorker) {
			notifyDataSetChanged();
		}
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Adds one for the loading row while paging is open, and the first call also requests the
	 * first page; with no listener set, that request ends paging at once.
	 */
	@Override
	public int getCount() {
		int size = items.size();
		if (!areAllItemsShown) {
			++size;
			hasLoadingView = true;
			if (firstPageMiss) {
				handlePageMiss();
			}
		}
		return size;
	}

	@Override
	public int getViewTypeCount() {
		return hasLoadingView ? 2 : 1;
	}

	/**
	 * Type 1 is the loading row placed right after the last item.
	 */
	@Override
	public int getItemViewType(int position) {
		final int size = items.size();
		return position == size && hasLoadingView ? 1 : 0;
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The loading row reuses or inflates R.layout.loading; item rows come from createView and are
	 * filled by bindView on every call.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.loading, parent, false);
			}
		} else {
			final Item item = getItem(position);
			if (convertView == null) {
				convertView = createView(inflater, parent);
			}
			bindView(convertView, item, position);
		}
		return convertView;
	}

	public abstract View createView(LayoutInflater inflater, ViewGroup parent);

	public abstract void bindView(View view, Item item, int position);

	/**
	 * Positions at or past the end are ignored; a removal routes the next page request through
	 * handlePageMissWhenItemHasBeenRemoved.
	 */
	public void removeItemAt(int position) {
		if (position < items.size()) {
			hasItemRemoved = true;
			items.remove(position);
			notifyDataSetChanged();
		}
	}

	public void removeItemsAt(List<Integer> positionList) {
		final ArrayList<Integer> pos = new ArrayList<Integer>(positionList);
		// Removing from the highest index down keeps the lower indices valid, e.g. [1, 3] removes
		// 3 then 1.
		Collections.sort(pos);
		Collections.reverse(pos);
		for (Iterator<Integer> iter = pos.iterator(); iter.hasNext();) {
			int i = iter.next();
			if (i < items.size()) {
				items.remove(i);
				hasItemRemoved = true;
			}
		}
		// Also true from an earlier removal whose page has not been re-requested yet.
		if (hasItemRemoved) {
			notifyDataSetChanged();
		}
	}

	/**
	 * The loading row cannot be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return position < items.size();
	}
}
