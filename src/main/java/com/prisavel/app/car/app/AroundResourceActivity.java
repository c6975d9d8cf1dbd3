/*
 * Shows places that match a keyword within a radius around a chosen center point, using the Baidu
 * location, POI search and suggestion services. On start it asks for one location fix. The first
 * fix becomes the center and triggers page 0 of a nearby search, and later pages load as the
 * result list is scrolled to its footer. Tapping the center label swaps in a text field whose
 * edits fetch place suggestions in the fixed city, and picking one makes it the new center and
 * restarts the search. The request methods and result callbacks share isLoading, isAllDataLoaded,
 * currentPageNum and staleResults to block a second page load while one is pending and to discard
 * replies for a replaced center.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class AroundResourceActivity extends HeaderActivity
        implements OnGetPoiSearchResultListener, OnGetSuggestionResultListener {
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_KEYWORD = "keyword";
    public static final String PARAM_CATEGORY = "category";

    /**
     * A page with fewer than this many places is treated as the last one (see dowithgetPoiItems).
     */
    public static final int PAGE_SIZE = 10;
    public static final int SEARCH_SIZE = 20000;
    /**
     * Set once a short page arrives, and stops scroll-triggered loads until the next refresh.
     */
    private boolean isAllDataLoaded = false;
    /**
     * True from sending a nearby search until a non-stale reply is handled, whatever its outcome;
     * scroll loads are blocked meanwhile.
     */
    private boolean isLoading = false;
    /**
     * Page index sent with the next nearby search; reset to 0 on refresh and incremented only
     * after a page has been appended.
     */
    private int currentPageNum = 0;
    /**
     * Number of pending search replies to ignore because the center changed after they were
     * requested; each skipped reply decrements it.
     */
    private int staleResults = 0;

    private LocationClient mLocationClient;
    private EditText etCenter;
    private TextView tvCenter;
    private ListView listViewCenter;
    private ListView listViewResult;
    private CenterAdapter centerAdapter;
    private ResultAdapter resultAdapter;
    private String keyword;
    private String category;
    private InputMethodManager inputMethodManager;
    /**
     * Last location fix. It stays null until the first fix arrives, and suggestion lookups are
     * refused while it is null; its city scopes the suggestions.
     */
    private BDLocation aMapLocation;
    /**
     * Current search center. It stays null until the location fix or a picked suggestion sets it,
     * so searches send nothing before then.
     */
    private CenterBean centerBean;
    /**
     * Suggestion entries backing centerAdapter; replaced as a whole on each suggestion reply.
     */
    private List<SuggestionResult.SuggestionInfo> centers = new ArrayList<>();
    /**
     * Places gathered from all loaded pages, backing resultAdapter; cleared on refresh.
     */
    private List<PoiInfo> poiItems = new ArrayList<>();
    /**
     * Loading label shown as the list footer while more pages may exist. initFooter creates it,
     * and it must run before initView attaches it.
     */
    private TextView footer;
    MyLocationListener myLocationListener;
    SuggestionSearch mSuggestionSearch;

    /**
     * Builds the launch intent. category is later parsed with Integer.parseInt as the search
     * radius, so it must be a decimal integer string or the first search throws
     * NumberFormatException.
     */
    public static Intent getStartIntent(Context context, String title, String keyword, String category) {
        Intent intent = new Intent(context, AroundResourceActivity.class);
        intent.putExtra(AroundResourceActivity.PARAM_TITLE, title);
        intent.putExtra(AroundResourceActivity.PARAM_KEYWORD, keyword);
        intent.putExtra(AroundResourceActivity.PARAM_CATEGORY, category);
        return intent;
    }

    /**
     * Order matters here. initFooter must come before initView, which attaches the footer.
     * startSearch must create mPoiSearch before getMyLocation, whose callback starts the first
     * search through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_around_resource);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initTitle();
        initFooter();
        initView();
        startSearch();
        getMyLocation();
    }

    private void initView() {
        tvCenter = findViewById(R.id.tv_center);
        etCenter = findViewById(R.id.et_center);
        String hintStr = "在 “指定位置” 附近搜索";
        SpannableString centerHint = new SpannableString(hintStr);
        // Colors the quoted part. The default hint has 13 characters, so the span runs from index
        // 2 to 13 - 5 = 8, covering the opening quote through the closing quote.
        centerHint.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),
                2, hintStr.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        etCenter.setHint(centerHint);
        etCenter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit, including deleting down to empty, re-runs getCenters; an empty field
            // just clears the suggestion list.
            @Override
            public void afterTextChanged(Editable s) {
                getCenters(s.toString());
            }
        });
        listViewCenter = findViewById(R.id.list_view_center);
        centerAdapter = new CenterAdapter(this);
        listViewCenter.setAdapter(centerAdapter);
        listViewCenter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps on positions outside the current suggestion list.
                if (centers.size() > position) {
                    inputMethodManager.hideSoftInputFromWindow(etCenter.getWindowToken(), 0);
                    SuggestionResult.SuggestionInfo poiItem = centers.get(position);
                    LatLng centerPoint = poiItem.getPt();
                    // setEt is false, so the field keeps the typed text; setCenter then refreshes
                    // the result list for the picked point.
                    setCenter(new CenterBean(centerPoint.latitude, centerPoint.longitude, poiItem.getAddress()), false);
                    // Collapses the editor back to the label, the same state onBackPressed
                    // restores.
                    etCenter.setVisibility(View.GONE);
                    listViewCenter.setVisibility(View.GONE);
                    tvCenter.setVisibility(View.VISIBLE);
                }
            }
        });
        listViewResult = findViewById(R.id.list_view_result);
        resultAdapter = new ResultAdapter(this);
        // The footer is attached before setAdapter, an order that older ListView versions require.
        listViewResult.addFooterView(footer);
        listViewResult.setAdapter(resultAdapter);
        listViewResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is the last row. totalItemCount includes the
                // footer, so with an empty list the footer alone triggers a call, which sends
                // nothing while centerBean is null.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount &&
                        !isAllDataLoaded && !isLoading) {
                    getPoiItems(false);
                }
            }
        });
        tvCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches from the center label to the text field, with the keyboard and
                // suggestion list shown.
                tvCenter.setVisibility(View.GONE);
                etCenter.setVisibility(View.VISIBLE);
                etCenter.requestFocus();
                inputMethodManager.showSoftInput(etCenter, 0);
                listViewCenter.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initTitle() {
        String title = getIntent().getStringExtra(AroundResourceActivity.PARAM_TITLE);
        setTitle(title);
        setRightButton(R.drawable.service_list);
        // keyword and category come from the launch intent and are reused for every nearby search
        // and page.
        keyword = getIntent().getStringExtra(AroundResourceActivity.PARAM_KEYWORD);
        category = getIntent().getStringExtra(AroundResourceActivity.PARAM_CATEGORY);
    }

    /**
     * Routes the header back button through the same editor-closing logic as the system back key.
     */
    @Override
    protected void onGoBackClicked(View v) {
        onBackPressed();
    }

    /**
     * While the center editor is open, back closes it and hides the keyboard instead of leaving;
     * it finishes normally only when the label is visible.
     */
    @Override
    public void onBackPressed() {
        if (tvCenter.getVisibility() != View.VISIBLE) {
            inputMethodManager.hideSoftInputFromWindow(etCenter.getWindowToken(), 0);
            tvCenter.setVisibility(View.VISIBLE);
            etCenter.setVisibility(View.GONE);
            listViewCenter.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    /**
     * Builds the footer in code. It is removed once all pages are loaded and re-added on refresh.
     */
    private void initFooter() {
        footer = new TextView(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footer.setLayoutParams(params);
        footer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        footer.setPadding(0, 50, 0, 50);
        footer.setTextSize(16);
        footer.setText("加载中···");
    }

    /**
     * Creates both search clients and registers this activity for their replies; also asks for
     * fine location and storage permissions.
     */
    private void startSearch() {
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // A result for a center that was replaced while it was pending is skipped.
        if (staleResults > 0) {
            staleResults--;
            return;
        }
        // Any non-stale reply ends the pending load. A reply that is neither null nor not-found
        // adds a page only if its place list is non-null.
        isLoading = false;
        // A null result or "not found" shows a toast and adds no page.
        if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            Toast.makeText(AroundResourceActivity.this, "未找到结果", Toast.LENGTH_LONG).show();
        } else {// 正常返回结果的时候，此处可以获得很多相关信息
            List<PoiInfo> poiInfos = poiResult.getAllPoi();
            if (poiInfos != null) {
                dowithgetPoiItems(poiResult);
            }

        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        //获取Place详情页检索结果
    }

    private PoiSearch mPoiSearch = null;

    /**
     * searchType 1 searches by city and 2 searches around l; the only caller passes 2, so city
     * goes unused. The nearby search sorts near to far and asks for page currentPageNum with the
     * radius parsed from category.
     */
    private void doSearch(int searchType, LatLng l, String keyWord, String city) {
        if (searchType == 1) {//城市内搜索
            mPoiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(keyWord).pageNum(currentPageNum));
        } else if (searchType == 2) {//周边搜索
            mPoiSearch.searchNearby(new PoiNearbySearchOption().location(l).radius(Integer.parseInt(category))
                    .keyword(keyWord).pageNum(currentPageNum).scope(2).sortType(PoiSortType.distance_from_near_to_far));
        }
    }

    /**
     * Stores a non-null center, optionally writes its name into the field, updates the label and
     * starts a refresh; a null center is ignored. Both callers pass setEt false; with true, the
     * field's text watcher would also fire a suggestion lookup.
     */
    public void setCenter(CenterBean centerBean, boolean setEt) {
        if (centerBean != null) {
            this.centerBean = centerBean;
            if (setEt)
                etCenter.setText(centerBean.getName());
            String hintStr = "在 “" + centerBean.getName() + "” 附近搜索";
            SpannableString centerHint = new SpannableString(hintStr);
            // The text after the name is six characters and the span stops five from the end. So
            // for a name of length n it covers indexes 2 to n + 4, quotes included; for a
            // four-character name that is 2 to 8.
            centerHint.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),
                    2, hintStr.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCenter.setText(centerHint);
            getPoiItems(true);
        }
    }

    /**
     * Empty text clears the list without a request. Otherwise suggestions are requested in the
     * city of the last location fix; with no fix yet it shows a toast and sends nothing.
     */
    private void getCenters(String centerKeyword) {
        if (TextUtils.isEmpty(centerKeyword)) {
            centers.clear();
            centerAdapter.notifyDataSetChanged();
        } else {
            String city;
            if (aMapLocation == null)
                city = "全国";
            else
                city = aMapLocation.getCity();
            if (aMapLocation == null) {
                Toast.makeText(AroundResourceActivity.this, "请先开启定位服务", Toast.LENGTH_LONG).show();
            } else
                mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().city(city).keyword(centerKeyword));
        }
    }

    /**
     * Replaces the suggestions and notifies the adapter through runOnUiThread, so the list redraws
     * on the main thread whichever thread delivers the reply.
     */
    private void dowithgetCenters(SuggestionResult poiResult) {
        centers.clear();
        centers.addAll(poiResult.getAllSuggestions());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                centerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends one page and advances the page index. A page shorter than PAGE_SIZE ends paging:
     * pages of 10, 10 and then 4 leave currentPageNum at 3, set isAllDataLoaded and remove the
     * footer.
     */
    private void dowithgetPoiItems(PoiResult poiResult) {
        poiItems.addAll(poiResult.getAllPoi());
        currentPageNum++;
        if (poiResult.getAllPoi().size() < PAGE_SIZE) {
            isAllDataLoaded = true;
            listViewResult.removeFooterView(footer);
        }
        resultAdapter.notifyDataSetChanged();
        // isLoading is also cleared here, after a page has been added.
        isLoading = false;
    }

    /**
     * Sends a nearby search for the current center. A refresh (true) restarts at page 0 with an
     * empty list, while a page load (false) asks for the next page and is dropped if a request is
     * pending; nothing is sent before a center exists.
     */
    private void getPoiItems(boolean isRefresh) {
        // If a request is already pending, a page load is dropped, while a refresh marks the
        // pending result as stale.
        if (centerBean != null && (isRefresh || !isLoading)) {
            if (isRefresh && isLoading)
                staleResults++;
            isLoading = true;
            if (isRefresh) {
                isAllDataLoaded = false;
                // Restores the footer if an earlier short page removed it.
                if (listViewResult.getFooterViewsCount() == 0)
                    listViewResult.addFooterView(footer);
                currentPageNum = 0;
                poiItems.clear();
                // Notifying right away empties the list on screen before the new first page
                // arrives.
                resultAdapter.notifyDataSetChanged();
            }
            LatLng ll = new LatLng(centerBean.latitude, centerBean.longitude);
            doSearch(2, ll, keyword, "");
        }
    }

    /**
     * Starts location updates every 1000 ms in bd09ll coordinates with address data. The listener
     * stops the client after the first non-null fix, so that fix alone sets the center.
     */
    private void getMyLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        myLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myLocationListener);
        mLocationClient.start();
    }

    /**
     * Suggestion replies get no staleness check; each reply replaces the list, whatever query it
     * answers.
     */
    @Override
    public void onGetSuggestionResult(SuggestionResult suggestionResult) {
        dowithgetCenters(suggestionResult);
    }

    /**
     * Lists suggestion entries from centers, showing key and address, and reuses rows through a
     * ViewHolder kept in the view tag.
     */
    class CenterAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        CenterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return centers.size();
        }

        @Override
        public Object getItem(int position) {
            return centers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_around_center, parent, false);
                viewHolder = new AroundResourceActivity.CenterAdapter.ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AroundResourceActivity.CenterAdapter.ViewHolder) convertView.getTag();
            }
            SuggestionResult.SuggestionInfo poiItem = centers.get(position);
            viewHolder.tvName.setText(poiItem.getKey());
            viewHolder.tvAddress.setText(poiItem.getAddress());
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvAddress;

            public ViewHolder(View view) {
                tvName = view.findViewById(R.id.tv_name);
                tvAddress = view.findViewById(R.id.tv_address);
            }
        }
    }

    /**
     * Renders each place with distance, shop hours, address and tap targets for route, phone and
     * map, reading poiItems directly.
     */
    class ResultAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ResultAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return poiItems.size();
        }

        @Override
        public Object getItem(int position) {
            return poiItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AroundResourceActivity.ResultAdapter.ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_around_resource, parent, false);
                viewHolder = new AroundResourceActivity.ResultAdapter.ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AroundResourceActivity.ResultAdapter.ViewHolder) convertView.getTag();
            }
            final PoiInfo poiItem = poiItems.get(position);
            viewHolder.tvName.setText(poiItem.getName());
            String distance;
            // Distances under 1000 are shown in meters as they are. Otherwise, with an integer
            // distance, 2345 gives 2345 / 100 = 23, then 23 / 1f / 10 = 2.3 km, so kilometers are
            // cut to one decimal.
            if(poiItem.getPoiDetailInfo().getDistance() < 1000){
                distance = String.valueOf(poiItem.getPoiDetailInfo().getDistance()) + " m";
            } else {
                distance = poiItem.getPoiDetailInfo().getDistance() / 100 / 1f / 10 + " km";
            }
            viewHolder.tvDistance.setText(distance);
            // Rows are recycled, so visibility is set in both branches to clear any state left by
            // a previous row.
            if(TextUtils.isEmpty(poiItem.getPoiDetailInfo().getShopHours()))
                viewHolder.tvType.setVisibility(View.GONE);
            else {
                viewHolder.tvType.setVisibility(View.VISIBLE);
                viewHolder.tvType.setText(poiItem.getPoiDetailInfo().getShopHours());
            }
            viewHolder.tvAddress.setText(poiItem.getAddress());
            viewHolder.tvNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes null start coordinates when no center is set yet.
                    OpenLocalMapUtils.openLocalMapRoute(AroundResourceActivity.this, centerBean==null?null:centerBean.getLatitude(),
                            centerBean==null?null:centerBean.getLongitude(), poiItem.getLocation().latitude,
                            poiItem.getLocation().longitude, poiItem.getAddress(), poiItem.getName());
                }
            });
            // With no phone the view is hidden, so a listener left from a recycled row cannot be
            // tapped.
            if (TextUtils.isEmpty(poiItem.getPoiDetailInfo().getTelephone()))
                viewHolder.tvPhone.setVisibility(View.GONE);
            else {
                viewHolder.tvPhone.setVisibility(View.VISIBLE);
                viewHolder.tvPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Numbers may be separated by semicolons and only the first is used;
                        // ACTION_DIAL opens the dialer without placing the call.
                        String[] tels = poiItem.getPoiDetailInfo().getTelephone().split(";");
                        if (tels.length > 0) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tels[0]));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }
            viewHolder.tvLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLocalMapUtils.openLocalMapViewMap(AroundResourceActivity.this, poiItem.getName(),
                            poiItem.getLocation().latitude, poiItem.getLocation().longitude);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvDistance;
            TextView tvType;
            TextView tvAddress;
            TextView tvNavigation;
            TextView tvPhone;
            TextView tvLocation;

            public ViewHolder(View view) {
                tvName = view.findViewById(R.id.tv_name);
                tvDistance = view.findViewById(R.id.tv_distance);
                tvType = view.findViewById(R.id.tv_type);
                tvAddress = view.findViewById(R.id.tv_address);
                tvNavigation = view.findViewById(R.id.tv_navigation);
                tvPhone = view.findViewById(R.id.tv_phone);
                tvLocation = view.findViewById(R.id.tv_location);
            }
        }
    }

    /**
     * Saves the first non-null fix for suggestion lookups, makes it the center under the
     * current-location label, then stops updates.
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                aMapLocation = location;
                setCenter(new CenterBean(aMapLocation.getLatitude(), aMapLocation.getLongitude(), "当前位置"), false);
                mLocationClient.stop();
            }

        }

    }

    /**
     * Releases the location client and both search clients; each null check covers a client that
     * was never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mLocationClient) {
            mLocationClient.stop();
            mLocationClient.unRegisterLocationListener(myLocationListener);
        }
        if (null != mPoiSearch) {
            mPoiSearch.destroy();
        }
        if (null != mSuggestionSearch) {
            mSuggestionSearch.destroy();
        }
    }

    /**
     * Center point with a display name; getPoiItems reads its fields directly.
     */
    class CenterBean {
        private double latitude;
        private double longitude;
        private String name;

        CenterBean(double latitude, double longitude, String name) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getName() {
            return name;
        }
    }
}
