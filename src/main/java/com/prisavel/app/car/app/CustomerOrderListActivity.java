/*
 * Lists one user's orders in pages, with pull-to-refresh. The user id comes from the launching
 * intent's userId extra. Scrolling reports missing pages to onPageMiss and a pull calls onRefresh,
 * and both run loadData. loadData fetches orders in a background task, then feeds the page
 * together with its total page count. On failure it either ends paging or stops the refresh
 * spinner. A result with request code 0 and result code 1 closes the screen.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.prisavel.app.car.adapter.OrderAdapter;
import com.prisavel.app.car.adapter.PagedAdapter;
import com.prisavel.app.car.entity.ApiOrder;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

public class CustomerOrderListActivity extends HeaderActivity implements SwipeRefreshLayout.OnRefreshListener, PagedAdapter.OnPageMissListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private OrderAdapter adapter;
    private ListView orderListView;
    private View emptyView;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        // With no intent, userId becomes the empty string; an intent that lacks the extra gives
        // null from getStringExtra.
        Intent it = getIntent();
        if (it != null) {
            userId = it.getStringExtra("userId");
        } else {
            userId = "";
        }
        initView();
    }

    public void initView() {

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);
        orderListView = (ListView) findViewById(R.id.mlist);
        emptyView = findViewById(R.id.empty_order);
        // Page size 20, the same size that onRefresh requests.
        adapter = new OrderAdapter(20, this);
        adapter.setOnPageMissListener(this);
        orderListView.setAdapter(adapter);
        orderListView.setOnScrollListener(new PagedAdapter.ListViewOnScrollListenerHelper(adapter));
    }

    /**
     * Shared by paging and refresh. isRefresh decides whether the adapter is reset before the page
     * is fed, and whether a failure ends paging or only stops the spinner.
     */
    private void loadData(final int pageNo, final int pageSize, final boolean isRefresh) {
        new ApiInvocationTask<Integer, PagedResults<ApiOrder>>(this) {

            @Override
            protected PagedResults<ApiOrder> doInBackgroundInternal(Integer... params) {
                // params arrive from execute as (pageSize, pageNo + 1) and are passed on in that
                // order. For example, onRefresh leads to 20 and 1.
                return AndroidApplication.getApplication().getService(OrderService.class).retrieveOrders(
                        userId, "All", params[0], params[1]);
            }

            @Override
            protected void onPostExecuteInternal(PagedResults<ApiOrder> data) {
                // The empty view is attached only once a response arrives, whether it succeeds or
                // fails.
                orderListView.setEmptyView(emptyView);
                if (isRefresh) {
                    swipeRefreshLayout.setRefreshing(false);
                    // The reset comes only after the fresh page has arrived, so the old rows stay
                    // on screen while the refresh is running.
                    adapter.reset(false);
                }
                // A null result feeds a null list with a total of 0 pages.
                adapter.feedPage(data == null ? null : data.results, data != null ? data.totalPage : 0);
                super.onPostExecuteInternal(data);
            }

            @Override
            protected void onInvocationFailed(String reason, String errorMessage) {
                super.onInvocationFailed(reason, errorMessage);
                orderListView.setEmptyView(emptyView);
                // A failed page load ends paging; a failed refresh only stops the spinner and
                // keeps the rows already loaded.
                if (!isRefresh) {
                    adapter.notifyNoMorePages();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }.disableLoadingView(false).execute(pageSize, pageNo + 1);
    }

    @Override
    public void onPageMiss(int pageNo, int pageSize) {
        loadData(pageNo, pageSize, false);
    }

    @Override
    public void onRefresh() {
        loadData(0, 20, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (0 == requestCode && 1 == resultCode) {
            finish();
        }
    }

}
