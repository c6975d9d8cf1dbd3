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

import java.util.ArrayList;
import java.util.List;

public class MyBookFragment2 extends Fragment implements
		PagedAdapter.OnPageMissListener, SlideView.OnSlideListener, MySwipeRefreshLayout.OnRefreshListener {

	private ServingStationService servingStationService;

	private View emptyView;
	private SlideListView listView;
	private MyPagedAdapter adapter;
	private MyBookActivity2 activity;
	private MySwipeRefreshLayout swipe;
	private String type;

	private SlideView mLastSlideViewWithStatusOn;
	
	public final static String TYPE_NO_ACCEPT = "NO_ACCEPT";
	public final static String TYPE_ACCEPT = "ACCEPT";
	public final static String TYPE_OVER = "OVER";
	private int clickPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = (MyBookActivity2) getActivity();

		AndroidApplication app = (AndroidApplication) activity.getApplication();
		servingStationService = app
				.getService(ServingStationService.class);

		View rootView = inflater.inflate(R.layout.fragment_my_book, container,
				false);

		listView = (SlideListView) rootView.findViewById(R.id.list_view_result);
		if(TYPE_OVER.equals(type)){
			listView.setSlideList(true);
		}

		emptyView = rootView.findViewById(R.id.empty);
		listView.setEmptyView(emptyView);

		swipe = (MySwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(activity.getSharedPreferences("link_pref",
				Context.MODE_PRIVATE));
		swipe.setLastTimePrefName("pref_last_service_center" + type);

		adapter = new MyPagedAdapter(getActivity(),
				20);
		adapter.setOnPageMissListener(this);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new PagedAdapter.ListViewOnScrollListenerHelper(adapter));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				clickPosition = position;
				ServiceStationBook item = adapter
						.getItem(position);
				Intent intent = new Intent(activity, MyBookDetailActivity.class);
				intent.putExtra("extra_type", type);
				intent.putExtra("extra_book", item);
				startActivityForResult(intent, 0);
			}
		});

		return rootView;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void onTabChanged(){
		if(emptyView != null && emptyView.getVisibility() == View.VISIBLE){
			refreshData();
		}
	}

	private void loadData(int page, int size, final boolean isRefresh) {
		new ApiInvocationTask<Object, PagedResults<ServiceStationBook>>(activity) {

			@Override
			protected PagedResults<ServiceStationBook> doInBackgroundInternal(
					Object... params) {
				return servingStationService.findReservation((String) params[0], (Integer) params[1], (Integer) params[2]);
			}

			@Override
			protected void onPostExecuteInternal(
					PagedResults<ServiceStationBook> data) {
				super.onPostExecuteInternal(data);

				if (isRefresh) {
					swipe.setRefreshing(false);
					adapter.reset(false);
				}

				if (data != null && data.results != null
						&& data.results.size() > 0) {
					adapter.feedPage(filterPageList(data.results));
				} else {
					adapter.notifyNoMorePages();
				}
			}

			@Override
			protected void onInvocationFailed(String detailCode, String message) {
				super.onInvocationFailed(detailCode, message);

				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				if (!isRefresh) {
					adapter.notifyNoMorePages();
				} else {
					swipe.setRefreshing(false);
				}
			}
		}.disableLoadingView(false).execute(type, page + 1, size);
	}

	@Override
	public void onPageMiss(int page, int pageSize) {
		loadData(page, pageSize, false);
	}

	@Override
	public void onRefresh() {

		if (activity != null) {
			activity.onRefresh();
		}
	}

	public void refreshData() {
		loadData(0, 20, true);
	}

	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	public class MyPagedAdapter extends PagedAdapter<ServiceStationBook> {

		public MyPagedAdapter(Context context, int pageSize) {
			super(context, pageSize);
		}

		@Override
		public View createView(LayoutInflater inflater, ViewGroup parent) {

			View v;

			if (!TYPE_OVER.equals(type)) {
				v = inflater.inflate(R.layout.item_waiting_book, parent, false);
				ViewHolder vh = new ViewHolder(v);

				v.setTag(vh);
			} else {
				View itemView = inflater.inflate(R.layout.item_waiting_book,
						parent, false);
				SlideView slideView = new SlideView(activity);
				slideView.setContentView(itemView);

				ViewHolder vh = new ViewHolder(slideView);
				slideView.setOnSlideListener(MyBookFragment2.this);

				v = slideView;
				v.setTag(vh);
			}

			return v;
		}

		@Override
		public void bindView(View v, ServiceStationBook item, final int position) {

			ViewHolder vh = (ViewHolder) v.getTag();

			vh.bookId.setText(item.getReserveId() + "");
			vh.bookStation.setText(item.getStationName() + "");
			if (v instanceof SlideView) {

				SlideView slide = (SlideView) v;
				slide.shrink();

				vh.deleteHolder.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ServiceStationBook book = adapter.getItem(position);
						final String id = book.getReserveId();

						new ApiInvocationTask<Void, Void>(activity) {
							@Override
							protected Void doInBackgroundInternal(Void... params) {
								servingStationService.deleteReservation(id);
								return null;
							};

							@Override
							protected void onPostExecuteInternal(Void result) {
								super.onPostExecuteInternal(result);
								adapter.removeItemAt(position);
							};

							@Override
							protected void onInvocationFailed(
									String errorCode, String detailMessage) {
								super.onInvocationFailed(errorCode,
										detailMessage);
								Toast.makeText(activity, detailMessage,
										Toast.LENGTH_SHORT).show();
							};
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK && TYPE_OVER.equals(type)){
			adapter.getItem(clickPosition).setHasComment(true);
		}
	}

	// Pending tabs keep unfinished bookings, the finished tab keeps finished ones
	private List<ServiceStationBook> filterPageList(List<ServiceStationBook> result){
		List<ServiceStationBook> list = new ArrayList<ServiceStationBook>();
		if(TYPE_NO_ACCEPT.equals(type)){
			for (int i = 0; i < result.size(); i++) {
				if(!result.get(i).isFnish()){
					list.add(result.get(i));
				}
			}
		}else if(TYPE_ACCEPT.equals(type)){
			for (int i = 0; i < result.size(); i++) {
				if(!result.get(i).isFnish()){
					list.add(result.get(i));
				}
			}
		}else{
			for (int i = 0; i < result.size(); i++) {
				if(result.get(i).isFnish()){
					list.add(result.get(i));
				}
			}
		}
		return list;
	}
}
