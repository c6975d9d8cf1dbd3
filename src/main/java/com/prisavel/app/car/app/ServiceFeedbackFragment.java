/*
 * Shows the signed-in user's feedback replies in a paged list with pull-to-refresh. initView
 * connects the adapter, the scroll helper and the refresh layout to this fragment. As a result,
 * both the adapter's page-miss callback and a pull-down refresh end in the three-argument
 * loadData. That method fetches one page off the main thread. Back on the main thread, it either
 * feeds the page to the adapter or tells the adapter that paging is over. initView reads activity,
 * so it depends on onCreateView having assigned activity first.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prisavel.app.car.adapter.FeedbackAdapter;
import com.prisavel.app.car.adapter.PagedAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.LeaveMsgService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.view.SlideListView;
import com.solveren.enen.R;

import java.util.List;

public class ServiceFeedbackFragment extends TabFragment implements
		PagedAdapter.OnPageMissListener,
		MySwipeRefreshLayout.OnRefreshListener {
	public static final int REQUEST_CODE_FEEDBACK = 2;
	public static final int RESULT_CODE_FEEDBACK = 2;
	private Activity activity;
	private SlideListView list;
	private PagedAdapter<Feedback> adapter;
	private AccountService accountService;
	private LeaveMsgService leaveMsgService;
	private NotificationService notificationService;
	private MySwipeRefreshLayout swipe;
	/**
	 * Used as the page size: the adapter is built with it, and a refresh asks for this many items.
	 */
	private int pageNumber = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		return getAndInitView(inflater, container,
				R.layout.activity_service_feedback);
	}

	/**
	 * The page index is sent to the service as page + 1, so the refresh call with page 0 requests
	 * page 1; size passes through unchanged. isRefresh decides whether the adapter is cleared
	 * first and how a failure ends.
	 */
	private void loadData(final int page, final int size, final boolean isRefresh) {
		new ApiInvocationTask<Integer, List<Feedback>>(activity) {
			@Override
			protected List<Feedback> doInBackgroundInternal(Integer... params) {
				Account account = accountService.currentUser();
				if (account != null) {
					return leaveMsgService.getUserReply(params[0], params[1], account.getAccountNum());
				}
				return null;
			}

			@Override
			protected void onPostExecuteInternal(List<Feedback> data) {
				// On refresh the old rows are dropped before the new page is fed, so the list is
				// replaced rather than appended to.
				if (isRefresh) {
					swipe.setRefreshing(false);
					adapter.reset(false);
				}
				// A null result here means a signed-out user, which ends paging the same way as an
				// empty page.
				if (data == null || data.size() == 0) {
					adapter.notifyNoMorePages();
				} else {
					adapter.feedPage(data);
					// Service-reply notifications are marked read only when at least one reply
					// arrived.
					notificationService.readNotificationByType(MessageInfoType.ServiceReply);
				}
				super.onPostExecuteInternal(data);
				swipe.setRefreshing(false);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				// A failed page load ends paging, while a failed refresh only stops the spinner
				// and keeps the rows already shown.
				if (!isRefresh) {
					adapter.notifyNoMorePages();
				} else {
					swipe.setRefreshing(false);
				}
			}
		}.disableLoadingView(false).execute(page + 1, size);
	}

	@Override
	public void onPageMiss(int page, int size) {
		loadData(page, size, false);
	}

	@Override
	public void onRefresh() {
		// Page 0 here becomes a request for page 1 inside the three-argument loadData.
		loadData(0, pageNumber, true);
	}

	@Override
	protected void initView() {
		this.accountService = ((AndroidApplication) activity.getApplication()).getService(AccountService.class);
		this.leaveMsgService = ((AndroidApplication) activity.getApplication()).getService(LeaveMsgService.class);
		this.notificationService = ((AndroidApplication) activity.getApplication()).getService(NotificationService.class);
		this.list = (SlideListView) mRootView.findViewById(R.id.list);
		swipe = (MySwipeRefreshLayout) mRootView.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(activity.getSharedPreferences("link_pref", Context.MODE_PRIVATE));
		swipe.setLastTimePrefName("pref_last_driving_report");
		// The adapter gets the page size here and calls back onPageMiss for pages it lacks; the
		// scroll helper passes list scrolling on to the adapter.
		adapter = new FeedbackAdapter(activity, pageNumber);
		adapter.setOnPageMissListener(this);
		list.setAdapter(adapter);
		list.setOnScrollListener(new PagedAdapter.ListViewOnScrollListenerHelper(adapter));
		list.setEmptyView(mRootView.findViewById(R.id.empty));
	}

	/**
	 * Left empty: feedback pages are requested only through onPageMiss and onRefresh.
	 */
	@Override
	protected void loadData() {

	}
}
