/*
 * Lists the user's bookings of one status in a paged, pull-to-refresh list, loading 20 per page
 * from ServingStationService. The status string must be set with setType before the view is
 * created, because it picks the row layout, the list's slide mode and the preference key for the
 * last refresh time. The adapter asks for pages as they are missed, refreshData reloads from the
 * first page, and tapping a row opens MyBookDetailActivity. In the completed tab each row is
 * wrapped in a SlideView that shows a delete control, and only one row stays slid open at a time.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.PagedAdapter;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceStationBook;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.view.SlideListView;
import com.prisaren.view.SlideView;
import com.solveren.enen.R;

public class MyBookFragment extends Fragment implements PagedAdapter.OnPageMissListener,SlideView.OnSlideListener, MySwipeRefreshLayout.OnRefreshListener {
	private SlideListView listView;
	private MyPagedAdapter adapter;
	public static final String TYPE_NO_ACCEPT = "NO_ACCEPT";
	public static final String TYPE_ACCEPT = "ACCEPT";
	public static final String TYPE_OVER = "OVER";
	private String type;
	private View emptyView;
	private ServingStationService servingStationService;
	/**
	 * The fragment must be hosted by MyBookActivity, because onCreateView casts its activity to
	 * that class.
	 */
	private MyBookActivity activity;
	/**
	 * The row currently slid open, kept so that opening another row can close it.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	/**
	 * The row tapped last, kept so the detail screen's result can be matched to its item.
	 */
	private int clickPosition;
	private MySwipeRefreshLayout swipe ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (MyBookActivity) getActivity();
		AndroidApplication aa = (AndroidApplication) activity.getApplication();
		servingStationService = aa.getService(ServingStationService.class);
		View rootView = inflater.inflate(R.layout.fragment_my_book, container,
				false);
		listView = (SlideListView) rootView.findViewById(R.id.list_view_result);
		// Only the completed tab lets rows slide to show the delete control.
		if(TYPE_OVER.equals(type)) {
			listView.setSlideList(true);
		}
		emptyView = rootView.findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
		
		swipe =(MySwipeRefreshLayout)rootView.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(activity.getSharedPreferences("link_pref", 0));
		// Each tab keeps its own last-refresh time; the completed tab, for example, uses
		// "pref_last_service_centerOVER".
		swipe.setLastTimePrefName("pref_last_service_center" + type);
		
		// A page size of 20 matches the size refreshData requests, so a refresh fills exactly the
		// first page.
		adapter = new MyPagedAdapter(getActivity(), 20);
		adapter.setOnPageMissListener(this);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new PagedAdapter.ListViewOnScrollListenerHelper(
				adapter));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickPosition = position;
				ServiceStationBook book = adapter.getItem(position);
				Intent intent = new Intent(activity,
						MyBookDetailActivity.class);
				intent.putExtra("extra_type", type);
				intent.putExtra("extra_book", book);
				startActivityForResult(intent, 0);
			}
		});
		return rootView;

	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Reloads only while the list shows its empty view, meaning it has no rows. Before
	 * onCreateView has run, the empty view is null and nothing happens.
	 */
	public void onTabChanged() {
		if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
			refreshData();
		}
	}

	/**
	 * page is zero-based here but sent one-based to the server. refreshData asks for page 0, so
	 * the request carries page 1 and size 20.
	 */
	private void loadData(int page, int size, final boolean isRefresh) {
		new ApiInvocationTask<Object, PagedResults<ServiceStationBook>>(activity) {

			@Override
			protected PagedResults<ServiceStationBook> doInBackgroundInternal(
					Object... params) {
				return servingStationService.findReservation((String) params[0],
						(Integer) params[1], (Integer) params[2]);
			}

			@Override
			protected void onPostExecuteInternal(
					PagedResults<ServiceStationBook> data) {
				super.onPostExecuteInternal(data);
				// On a refresh the adapter is reset only after the reply arrives, and then the new
				// first page is fed in.
				if(isRefresh){
					swipe.setRefreshing(false);
					adapter.reset(false);
				}
				// A null or empty page is treated as the last one, so no further page is
				// requested.
				if (data != null && data.results != null && data.results.size() > 0) {
					adapter.feedPage(data.results);
				} else {
					adapter.notifyNoMorePages();
				}
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(activity, message, Toast.LENGTH_SHORT)
						.show();
				// A failed page load stops paging. A failed refresh only stops the spinner and
				// leaves the current rows in place.
				if(!isRefresh){
					adapter.notifyNoMorePages();
				}else{
					swipe.setRefreshing(false);
				}
			}
		}.disableLoadingView(false).execute(type, page + 1, size);
	}

	@Override
	public void onPageMiss(int page, int size) {
		loadData(page, size, false);
	}
	
	@Override
	public void onRefresh() {
		// A pull in one tab is passed to the hosting activity, which decides what to reload.
		if(activity != null){
			activity.onRefresh();
		}
	}

	public void refreshData() {
		loadData(0, 20, true);
	}
	
	@Override
	public void onSlide(View view, int status) {

		// Closes the previously opened row whenever a different row slides, so at most one row
		// stays open.
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// status 2: the item has been slid open
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (TYPE_OVER.equals(type)) {
				ServiceStationBook book = adapter.getItem(clickPosition);
			}
		}
	}

	public class MyPagedAdapter extends PagedAdapter<ServiceStationBook> {
		public MyPagedAdapter(Context context, int pageSize) {
			super(context, pageSize);
		}

		@Override
		public View createView(LayoutInflater inflater,
				ViewGroup parent) {
			View v;
			ViewHolder vh;
			// Other tabs use the plain row. Completed rows are wrapped in a SlideView, and the
			// holder is built from that wrapper, so its lookups include the delete holder.
			if(!TYPE_OVER.equals(type)){
				v = inflater.inflate(R.layout.item_waiting_book,
						parent, false);
				vh = new ViewHolder(v);
				v.setTag(vh);
			} else {
				View itemView = inflater.inflate(R.layout.item_waiting_book,
						parent, false);
				SlideView slideView = new SlideView(activity);
			    slideView.setContentView(itemView);
			    vh = new ViewHolder(slideView);
			    slideView.setOnSlideListener(MyBookFragment.this);
				slideView.setTag(vh);
				v = slideView;
			}
			return v;
		}

		@Override
		public void bindView(View v, ServiceStationBook item,
				final int position) {
			final ViewHolder vh = (ViewHolder) v.getTag();
			vh.bookId.setText(item.getReserveId());
			vh.bookStation.setText(""+item.getStationName());
			if(v instanceof SlideView) {
				((SlideView) v).shrink();
				// The listener is replaced on every bind, so the captured position always belongs
				// to the item now in the row.
				vh.deleteHolder.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ServiceStationBook book = adapter.getItem(position);
						// The reserve id is read on the UI thread before the task starts, and the
						// background call only sends it.
						final String id = book.getReserveId();
						new ApiInvocationTask<Void, Void>(activity) {

							@Override
							protected Void doInBackgroundInternal(
									Void... params) {
									servingStationService.deleteReservation(id);
								return null;
							}

							@Override
							protected void onPostExecuteInternal(
									Void result) {
								super.onPostExecuteInternal(result);
								// The row is removed from the adapter only after the delete call
								// has returned.
								adapter.removeItemAt(position);
							}

							@Override
							protected void onInvocationFailed(
									String status, String message) {
								super.onInvocationFailed(status, message);
								Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
							}
						}.execute();
					}
				});
			}
		}

		private class ViewHolder {
			public RelativeLayout layout;
			public TextView bookId;
			public TextView bookStation;
			public ViewGroup deleteHolder;

			public ViewHolder(View v) {
				layout = (RelativeLayout) v.findViewById(R.id.layout);
				bookId = (TextView) v.findViewById(R.id.book_id);
				bookStation = (TextView) v.findViewById(R.id.book_station);
				deleteHolder = (ViewGroup) v.findViewById(R.id.holder);
			}
		}
	}
}
