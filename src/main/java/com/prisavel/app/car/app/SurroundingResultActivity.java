/*
 * Shows a paged list of places near the device for the category passed in the "searchType" intent
 * extra. onCreate asks AMap for a location, and onLocationChanged stores the fix in ll and starts
 * the first load through getPoiItems. Scrolling to the last row triggers further loads, guarded by
 * the isLoading and isAllDataLoaded flags. For the "服务站" category, ServingStationService fetches
 * stations in one background call, and each station is turned into a PoiItem. Any other category
 * uses an AMap POI type search within SEARCH_SIZE metres, fetched PAGE_SIZE at a time. Both paths
 * append to poiItems, which MyAdapter renders, and a row's navigation button opens
 * ServiceNaviActivity with the target and current coordinates.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.TitleView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class SurroundingResultActivity extends BaseActivity implements AMapLocationListener{
    private List<PoiItem> poiItems;
    private ListView lvResult;
    private MyAdapter mAdapter;
    /**
     * Set once no further data will come, which stops the scroll listener from starting more
     * loads.
     */
    private boolean isAllDataLoaded=false;
    /**
     * True while a request is in flight, so repeated onScroll callbacks do not start duplicate
     * requests.
     */
    private boolean isLoading=false;
    /**
     * Serves as both the requested page size and the threshold for spotting the last page.
     */
    public static final int PAGE_SIZE=20;
    /**
     * Radius in metres of the circular search bound around the current fix.
     */
    public static final int SEARCH_SIZE=20000;
    private String searchType;
    /**
     * Advanced only after a successful page that matches its query, so a failed page is requested
     * again on the next scroll.
     */
    private int currentPageNum=0;
    /**
     * Null until the first good fix arrives; getPoiItems does nothing while it is null.
     */
    private LatLng ll;
    private TextView footer;
    private ServingStationService servingStationService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surrounding_result);
        initTitle();
        initFooter();
        AndroidApplication aa = (AndroidApplication) getApplication();
        servingStationService = aa.getService(ServingStationService.class);
        LocationManagerProxy locationManagerProxy = LocationManagerProxy.getInstance(this);
        // Registers this activity as the listener; its AMapLocation callback starts the first
        // load.
        locationManagerProxy.requestLocationData("lbs", -1, 15, this);
        poiItems=new ArrayList<>();
        lvResult=(ListView)findViewById(R.id.lv_result);
        mAdapter = new MyAdapter(this);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to show.
        lvResult.addFooterView(footer);
        lvResult.setAdapter(mAdapter);
        lvResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so with 20 items the total is 21, and a
                // first visible row of 15 with 6 visible rows gives 21 and triggers the next page.
                if(firstVisibleItem + visibleItemCount == totalItemCount&&!isAllDataLoaded&&!isLoading){
                    isLoading=true;
                    getPoiItems();
                }
            }
        });
    }
    private void getPoiItems(){
        if (ll!=null){
            // searchType is set in initTitle, which onCreate calls before any load can run.
            if(searchType.equals("服务站")){
                // The argument order is longitude and then latitude, which is the reverse of
                // LatLonPoint.
                searchNearly((float)ll.longitude,(float)ll.latitude);
            }else{
                // The query has an empty keyword, the intent category as its type and an empty
                // city, so results come only from the type and the bound.
                PoiSearch.Query query = new PoiSearch.Query("", getIntent().getStringExtra("searchType"), "");
                query.setPageSize(PAGE_SIZE);
                query.setPageNum(currentPageNum);

                PoiSearch poiSearch = new PoiSearch(this, query);

                // LatLonPoint takes latitude first, unlike searchNearly.
                poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(ll.latitude,ll.longitude),SEARCH_SIZE));
                poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                    @Override
                    public void onPoiSearched(PoiResult poiResult, int rcode) {
                        // 1000 表示搜索成功
                        if(rcode==1000){
                            if(poiResult!=null&&poiResult.getQuery()!=null){
// 是否是同一条
                                if(poiResult.getQuery().equals(query)){
                                    poiItems.addAll(poiResult.getPois());
                                    currentPageNum++;
                                    // A short page marks the end, so with 20, 20 and 7 results the
                                    // third page stops loading. If the total is an exact multiple
                                    // of 20, one more request returns 0 items and ends the
                                    // loading.
                                    if(poiResult.getPois().size()<PAGE_SIZE){
                                        isAllDataLoaded=true;
                                        lvResult.removeFooterView(footer);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }

                        }else{
                            // The page number is left unchanged, so a later scroll retries the
                            // same page.
                            Toast.makeText(SurroundingResultActivity.this, "请求错误", Toast.LENGTH_SHORT).show();
                        }
                        // This reset runs for success, mismatch and error alike, which lets later
                        // scrolls load again.
                        isLoading=false;
                    }

                    @Override
                    public void onPoiItemSearched(PoiItem poiItem, int i) {

                    }
                });
                poiSearch.searchPOIAsyn();
            }

        }
    }

    private void searchNearly(final float longitude, final float latitude){
        new ApiInvocationTask<Float, Object>(this) {
            @Override
            protected void onPostExecuteInternal(Object result) {
                if(result instanceof List){
                   List<ServiceStation> stations=(List<ServiceStation>)result;
                    if(stations!=null&&stations.size()!=0){
                        for(ServiceStation station:stations){
                            PoiItem poiItem=new PoiItem(null,new LatLonPoint(station.getLatitude(),station.getLongitude()),station.getName(),null);
                            // The station distance is multiplied by 1000 and truncated, so 1.2345
                            // becomes 1234, which the adapter shows as "1234 m".
                            poiItem.setDistance((int)(station.getDistance((float)ll.longitude,(float)ll.latitude)*1000));
                            poiItems.add(poiItem);
                        }
                    }
                    // The station path returns everything at once, so it marks all data loaded
                    // whatever the count.
                    isAllDataLoaded=true;
                    isLoading=false;
                    lvResult.removeFooterView(footer);
                    mAdapter.notifyDataSetChanged();
                }
                // The superclass handler runs for every result, including one that is not a List.
                super.onPostExecuteInternal(result);
            }

            @Override
            protected Object doInBackgroundInternal(Float... params) {
                // params[0] is the longitude and params[1] the latitude, matching the order passed
                // to execute.
                List<ServiceStation> result=servingStationService.searchStationNearly(params[0],params[1]);
                // Sorting happens on the background thread, before the list reaches
                // onPostExecuteInternal.
                servingStationService.sortByDistanceWithCurrent(result,longitude,latitude);
                return result;
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // A failure also sets isAllDataLoaded, so scrolling will not retry.
                isAllDataLoaded=true;
                isLoading=false;
                Toast.makeText(SurroundingResultActivity.this, "请求错误！", Toast.LENGTH_SHORT).show();
            }
        }.execute(longitude, latitude);

    }

    private void initTitle() {
        TitleView title = (TitleView) findViewById(R.id.title);
        // The same extra also selects the data source in getPoiItems and the row icon in getView.
        searchType = getIntent().getStringExtra("searchType");
        title.setTitle(searchType);
        title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurroundingResultActivity.this.finish();
            }
        });
    }
    /**
     * Builds the "loading" row shown under the list until loading ends.
     */
    private void initFooter(){
        footer=new TextView(this);
        AbsListView.LayoutParams layoutParams=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footer.setLayoutParams(layoutParams);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0,50,0,50);
        footer.setTextSize(16);
        footer.setText("加载中···");
    }
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only a fix with error code 0 is used. Each such fix replaces ll and calls getPoiItems
        // directly, without checking isLoading.
        if(aMapLocation!=null&&aMapLocation.getAMapException().getErrorCode()==0){
            ll = new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
            getPoiItems();
        }
    }

    /**
     * Only the AMapLocation overload does any work; this and the other LocationListener callbacks
     * are empty.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Reads poiItems directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        public MyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return poiItems.size();
        }

        @Override
        public Object getItem(int i) {
            return poiItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position in poiItems.
            return i;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated and its child views are looked up once; recycled rows reuse the
            // ViewHolder kept in the tag.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.item_surrounding_result,parent,false);
                ImageView imageView=(ImageView)convertView.findViewById(R.id.poi_pic);
                TextView titleTv=(TextView) convertView.findViewById(R.id.title);
                TextView distanceTv=(TextView)convertView.findViewById(R.id.distance);
                Button navigationBtn=(Button)convertView.findViewById(R.id.navigation);
                Button senLocBtn=(Button)convertView.findViewById(R.id.send_my_location);
                viewHolder=new ViewHolder(imageView,titleTv,distanceTv,navigationBtn,senLocBtn);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)convertView.getTag();
            }
            // The icon depends only on the category string, and any category not named here gets
            // poi_01.
            if(searchType.equals("加油站")){
                viewHolder.getImageView().setImageResource(R.drawable.poi_02);
            }else if(searchType.equals("汽车维修")){
                viewHolder.getImageView().setImageResource(R.drawable.poi_03);
            }else if(searchType.equals("住宿服务")){
                viewHolder.getImageView().setImageResource(R.drawable.poi_04);
            }else{
                viewHolder.getImageView().setImageResource(R.drawable.poi_01);
            }
            viewHolder.getTitleTv().setText(poiItems.get(index).getTitle());
            String s;
            // A distance under 1000 is shown in metres. Otherwise integer division by 100 drops
            // the last two digits, and dividing by 10f gives one decimal, so 2567 becomes 25 and
            // then "2.5 km".
            if(poiItems.get(index).getDistance()<1000){
            s=poiItems.get(index).getDistance()+" m";
            }else{
            s=(poiItems.get(index).getDistance()/100/1f)/10f+" km";}
            viewHolder.getDistanceTv().setText(s);
            final int position=index;
            // The listener is replaced on each bind, so a recycled row navigates to its current
            // position rather than an old one.
            viewHolder.getNavigationBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it=new Intent(SurroundingResultActivity.this,ServiceNaviActivity.class);
                    it.putExtra("lat",(float)poiItems.get(position).getLatLonPoint().getLatitude());
                    it.putExtra("lon",(float)poiItems.get(position).getLatLonPoint().getLongitude());
                    // ll is non-null here, because rows exist only after a fix has been stored.
                    it.putExtra("currentLat",(float)ll.latitude);
                    it.putExtra("currentLon",(float)ll.longitude);
                    startActivity(it);
                }
            });
            return convertView;
        }
        //缓存类
        class ViewHolder{
            private ImageView imageView;
            private TextView titleTv;
            private TextView distanceTv;
            private Button navigationBtn;
            private Button sendLocBtn;
            public ViewHolder(ImageView imageView,TextView titleTv,TextView distanceTv,Button navigationBtn,Button sendLocBtn){
                this.imageView=imageView;
                this.titleTv=titleTv;
                this.distanceTv=distanceTv;
                this.navigationBtn=navigationBtn;
                this.sendLocBtn=sendLocBtn;
            }
            public ImageView getImageView() {
                return imageView;
            }
            public TextView getTitleTv() {
                return titleTv;
            }

            public TextView getDistanceTv() {
                return distanceTv;
            }

            public Button getNavigationBtn() {
                return navigationBtn;
            }

            public Button getSendLocBtn() {
                return sendLocBtn;
            }
        }
    }
}
