/*
 * Runs a paged product search for a keyword taken from the launching intent, and hands the item
 * selection back when the screen closes. onCreate reads the keyword and an ItemID extra, then
 * connects a PagedSearchListAdapter and a pull-to-refresh layout to this activity. Scrolling to an
 * unloaded page calls onPageMiss, and a pull calls onRefresh. Both go through loadData, which
 * searches off the UI thread and then either feeds a page into the adapter or marks the end of the
 * list. The adapter's join and remove callbacks keep ids current, and finish and onBackPressed
 * return it under the keyword key.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.prisavel.app.car.adapter.PagedAdapter;
import com.prisavel.app.car.adapter.PagedSearchListAdapter;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.entity.Product;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.util.NetworkUtil;
import com.prisaren.view.SlideListView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class ItemSearchactivity extends HeaderActivity implements Handler.Callback, PagedAdapter.OnPageMissListener,
        MySwipeRefreshLayout.OnRefreshListener {
    private static final String TOTAL = "TOTAL";
    private static final String SOLD = "SOLD";
    private static final String PRICE = "PRICE";
    private ItemID ids;
    private ProductService productService;
    private AccountService accountService;
    private SlideListView listView;
    private View defaultView;
    private View listContent;

    private PagedAdapter<Product> adapter;
    private ImageView imageView1;
    private ImageView imageView2;
    /**
     * Despite its name this is the page size, not a page index: it goes to the adapter and to
     * every request as size, so each page holds up to 15 products.
     */
    private int pageNumber = 15;
    private String keyword;
    private String orderBy;
    /**
     * Sort sequence passed with every search as the third request argument; nothing here changes
     * it from 1.
     */
    private Integer orederSeq = 1;
    private List<Product> datas = new ArrayList<>();
    private MySwipeRefreshLayout swipe;
    /**
     * Sort keys; orderBy is set once from index 0, so searches here are ordered by TOTAL.
     */
    private String[] myString = {TOTAL, SOLD, PRICE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_search);

        setTitle(R.string.recommend_goods);
        setRightButton(R.drawable.service_list);
        AndroidApplication aa = (AndroidApplication) getApplication();
        accountService = aa.getService(AccountService.class);
        productService = aa.getService(ProductService.class);

        listView = (SlideListView) findViewById(R.id.sp_list);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);

        orderBy = myString[0];
        keyword = "";
        listContent = (View) findViewById(R.id.list_content);
        defaultView = (View) findViewById(R.id.dr_default);
        Intent it = getIntent();
        if (it != null) {
            keyword = it.getStringExtra("keyword");
            // The selection extra is keyed by the keyword string itself, the same key finish and
            // onBackPressed use when they write it back.
            ids = (ItemID) it.getSerializableExtra(keyword);
        }
        // Both callbacks replace ids with the adapter's current selection, so the value returned
        // on close includes items joined or removed in the list.
        PagedSearchListAdapter.OnJoinCarListener onJoinCarListener = new PagedSearchListAdapter.OnJoinCarListener() {

            @Override
            public void onRemoveCar(ItemID idList) {
                ids = idList;
            }

            @Override
            public void onJoinCar(ItemID idList) {
                ids = idList;

            }
        };
        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        // The swipe layout keeps its last-refresh time in the link_pref file, under the preference
        // name set on the next line.
        swipe.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
        swipe.setLastTimePrefName("pref_last_driving_report");

        adapter = new PagedSearchListAdapter(this, pageNumber, ids, onJoinCarListener);
        adapter.setOnPageMissListener(this);
        listView.setAdapter(adapter);
        // The scroll helper lets the adapter detect pages it has not loaded yet and report them
        // through onPageMiss.
        listView.setOnScrollListener(new PagedAdapter.ListViewOnScrollListenerHelper(adapter));
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    @Override
    public void onPageMiss(int page, int size) {
        // The adapter's page is zero-based; loadData adds one when it builds the request, and
        // passing false keeps the loaded pages.
        loadData(page, size, false);

    }

    @Override
    public void onRefresh() {
        // Reloads the first page with isRefresh set, so the adapter is reset only when the new
        // results arrive and the old list stays visible meanwhile.
        loadData(0, pageNumber, true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for every message, so no message is consumed here.
        return false;
    }

    @Override
    public void finish() {
        Intent it = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(keyword, ids);
        it.putExtras(mBundle);
        // Result code 20 with ids stored under the keyword key is what the caller gets back;
        // onBackPressed sets the same result.
        setResult(20, it);
        super.finish();
    }

	@Override
	protected int getCoverView() {
		// Gives -1 while a connection is present, otherwise the layout id of the no-network view.
		return NetworkUtil.isConnectingInternet(this) ? -1 : R.layout.layout_network_useless;
	}
    
    @Override
    public void onBackPressed() {
        Intent it = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(keyword, ids);
        it.putExtras(mBundle);
        setResult(20, it);
        super.onBackPressed();
    }

    /**
     * Shows the two image views while the request runs and hides them again in both outcomes. A
     * failed call leaves data null, so it follows the same path as an empty page.
     */
    private void loadData(final int page, final int size, final boolean isRefresh) {
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.VISIBLE);
        new ApiInvocationTask<Object, List<Product>>(this) {

            @Override
            protected List<Product> doInBackgroundInternal(Object... params) {
                List<Product> data = null;
                try {
                    data = productService.searchProduct((String) params[0], (String) params[1],
                            (Integer) params[2], (Integer) params[3], (Integer) params[4],
                            accountService.getSessionIdOfCurrentUser());
                } catch (ApiInvocationException e) {
                	// This runs on the background thread, so the empty-state view is changed
                	// through runOnUiThread; data stays null.
                	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							defaultView.setVisibility(View.VISIBLE);
						}
					});
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            protected void onPostExecuteInternal(List<Product> data) {
                // Resetting after the response rather than before the request avoids an empty list
                // during the pull.
                if (isRefresh) {
                    swipe.setRefreshing(false);
                    adapter.reset(false);
                }
                if (data != null && data.size() > 0) {
                    defaultView.setVisibility(View.GONE);
                    listContent.setVisibility(View.VISIBLE);
                    imageView1.setVisibility(View.INVISIBLE);
                    imageView2.setVisibility(View.INVISIBLE);
                    adapter.feedPage(data);
                } else {
                    // An empty first page means no results at all, so the list is hidden and the
                    // default view shown. An empty later page just keeps the list and tells the
                    // adapter no more pages exist.
                    listContent.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
                    defaultView.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
                    imageView1.setVisibility(View.INVISIBLE);
                    imageView2.setVisibility(View.INVISIBLE);
                    adapter.notifyNoMorePages();
                }

            }
        }.disableLoadingView(false).execute(keyword, orderBy, orederSeq, page + 1, size);

    }
}
