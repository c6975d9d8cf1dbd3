/*
 * Shows a four-cell grid of nearby resource categories and fills each cell with up to three nearby
 * names. onCreate requests location from AMap. When onLocationChanged(AMapLocation) gets a fix
 * with error code 0, it stores ll and runs updateList. That fills cell 0 from
 * ServingStationService in a background task and cells 1–3 from async AMap POI searches. Each
 * result replaces that cell's ResourcesItem sub-items and calls notifyDataSetChanged, so
 * MyGridViewAdapter redraws. Tapping a cell starts SurroundingResultActivity with the matching
 * search type; ll must be set before any update method runs.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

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

public class SurroundingResourcesActivity extends BaseActivity implements AdapterView.OnItemClickListener, AMapLocationListener {

    private GridView resourcesGV;

    /**
     * Search keywords sent to SurroundingResultActivity as the searchType extra; grid positions
     * 0–3 map to these four in declaration order.
     */
    public static final String SERVICE_STATION = "服务站";
    public static final String GAS_STATION = "加油站";
    public static final String CAR_REPAIR = "汽车维修";
    public static final String ACCOMMODATION_SERVICE = "住宿服务";

    /**
     * Holds the type chosen by the latest tap; it is read right after being set in onItemClick.
     */
    private String searchType;

    /**
     * One entry per grid cell: index 0 is service stations, indexes 1–3 follow the order of types.
     */
    private List<ResourcesItem> items;

    /**
     * POI category keywords indexed by updatePoi's typeIndex; typeIndex k fills grid cell k+1, so
     * this order must match cells 1–3 in initList.
     */
    private String[] types = {GAS_STATION, CAR_REPAIR, ACCOMMODATION_SERVICE};
    private ServingStationService servingStationService;

    /**
     * Position of the last successful fix; null until onLocationChanged(AMapLocation) sets it, and
     * both update paths dereference it.
     */
    private LatLng ll;

    private MyGridViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_surrounding_resources);

        initTitle();
        AndroidApplication aa = (AndroidApplication) getApplication();
        servingStationService = aa.getService(ServingStationService.class);

        LocationManagerProxy locationManagerProxy = LocationManagerProxy.getInstance(this);
        // The fix arrives later through onLocationChanged(AMapLocation), which starts the first
        // list update.
        locationManagerProxy.requestLocationData("lbs", -1, 15, this);

        resourcesGV = (GridView) findViewById(R.id.resources_gv);
        // Must run before the adapter is attached so getCount reports four cells; the adapter
        // reads the outer items field, so later setSubItems calls show up after
        // notifyDataSetChanged.
        initList();
        mAdapter = new MyGridViewAdapter(this);
        resourcesGV.setAdapter(mAdapter);
        resourcesGV.setOnItemClickListener(this);
    }

    private void initList() {
        items = new ArrayList<ResourcesItem>();

        // These are display titles only; the searches use the types array and the constants, so
        // changing a title does not change what is searched.
        items.add(new ResourcesItem("服务站"));
        items.add(new ResourcesItem("加油站"));
        items.add(new ResourcesItem("修理厂"));
        items.add(new ResourcesItem("住宿"));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A position outside 0–3 leaves searchType at its previous value, which is null if nothing
        // was tapped before.
        switch (i) {
            case 0:
                searchType = SERVICE_STATION;
                break;
            case 1:
                searchType = GAS_STATION;
                break;
            case 2:
                searchType = CAR_REPAIR;
                break;
            case 3:
                searchType = ACCOMMODATION_SERVICE;
                break;
        }
        Intent intent = new Intent(SurroundingResourcesActivity.this, SurroundingResultActivity.class);
        intent.putExtra ("searchType", searchType);
        startActivity(intent);
    }

    /**
     * Runs on every successful fix and starts four independent async requests; their results can
     * arrive in any order, and each touches only its own cell.
     */
    private void updateList(){
        updateServiceStation();
        updateGasStation();
        updateCarRepair();
        updateAccommodationService();
    }

    private void updateGasStation(){
        updatePoi(0);
    }

    private void updateCarRepair(){
        updatePoi(1);
    }

    private void updateAccommodationService(){
        updatePoi(2);
    }

    private void updateServiceStation(){
        // Float params carry longitude then latitude; the result is an Object so a non-list value
        // can be told apart in onPostExecuteInternal.
        new ApiInvocationTask<Float, Object>(this) {
            @Override
            protected void onPostExecuteInternal(Object result) {
                // Anything other than a non-empty list leaves cell 0 unchanged.
                if(result instanceof List<?>){
                    List<ServiceStation> stations = (List<ServiceStation>)result;
                    if(stations != null && stations.size() != 0){
                        List<String> subItems = new ArrayList<String>();

                        // Keeps at most three names to match the three sub_item views; for
                        // example, five sorted stations give the three nearest.
                        for(int i = 0; i < 3 && i < stations.size(); i ++){
                            subItems.add(stations.get(i).getName());
                        }

                        items.get(0).setSubItems(subItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                super.onPostExecuteInternal(result);
            }

            // A failed call is ignored, and cell 0 keeps whatever sub-items it already had.
            @Override
            protected void onInvocationFailed(String code, String message) {

            }

            @Override
            protected Object doInBackgroundInternal(Float... params) {
                // params[0] is longitude and params[1] latitude, matching the execute call; the
                // list is then sorted by distance from ll before names are taken.
                List<ServiceStation> result = servingStationService.searchStationNearly(params[0], params[1]);
                servingStationService.sortByDistanceWithCurrent(result,  (float)ll.longitude, (float)ll.latitude);
                return result;
            }
        }.execute((float)ll.longitude, (float)ll.latitude);
    }

    private void updatePoi(final int typeIndex){
        // Empty keyword and city with types[typeIndex] as the category; page size 3 on page 0 asks
        // for only the first three matches.
        final PoiSearch.Query query = new PoiSearch.Query("", types[typeIndex], "");
        query.setPageSize(3);
        query.setPageNum(0);

        PoiSearch poiSearch = new PoiSearch(this, query);
        // 最近20千米
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(ll.latitude, ll.longitude) , 20000));
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {

            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // Drops a response whose code is not 1000, that has no result or query, or whose
                // query differs from this call's query, so a response for another category cannot
                // fill this cell.
                if(i != 1000 || poiResult == null || poiResult.getQuery() == null || !poiResult.getQuery().equals(query)){
                    return;
                }

                List<String> pois = new ArrayList<String>();

                for(int k = 0; k < 3 && k < poiResult.getPois().size(); k ++){
                    pois.add(poiResult.getPois().get(k).getTitle());
                }

                // Offset by one because cell 0 belongs to service stations; for example, typeIndex
                // 2 fills cell 3.
                items.get(typeIndex + 1).setSubItems(pois);
            mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });

        poiSearch.searchPOIAsyn();
    }

    /**
     * Only the AMapLocation overload below acts on a fix; this and the other framework
     * LocationListener callbacks do nothing.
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

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null fix or a nonzero error code leaves ll and the list as they were.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            ll = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            updateList();
        }
    }

    private void initTitle(){
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle("周边资源");
        title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Builds each grid cell from items, styling it by position with a background color, icon and
     * sub-item tint.
     */
    class MyGridViewAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        public MyGridViewAdapter(Context cotext){
            inflater = LayoutInflater.from(cotext);
        }

        @Override
        public int getCount() {
            // Guards against the adapter being asked for a count before initList has run.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items == null ? null : items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_surrounding_resources_type, viewGroup,false);
            }
            // mutate gives this cell its own drawable state, so setting the color here does not
            // recolor other views sharing the same background; the cast requires the layout's
            // background to be a GradientDrawable.
            GradientDrawable mGrad = (GradientDrawable) convertView.getBackground().mutate();

            // Only positions 0–3 are styled; any other position would keep the colors of the
            // recycled view.
            switch (i) {
                case 0:
                    mGrad.setColor(Color.parseColor("#99e581"));
                    convertView.findViewById(R.id.surrounding_type_icon).setBackgroundResource(R.drawable.surround_01);

                    convertView.findViewById(R.id.sub_item1).setBackgroundColor(Color.parseColor("#ebfae6"));
                    convertView.findViewById(R.id.sub_item2).setBackgroundColor(Color.parseColor("#ebfae6"));
                    convertView.findViewById(R.id.sub_item3).setBackgroundColor(Color.parseColor("#ebfae6"));
                    break;

                case 1:
                    mGrad.setColor(Color.parseColor("#f2ce80"));
                    convertView.findViewById(R.id.surrounding_type_icon).setBackgroundResource(R.drawable.surround_02);

                    convertView.findViewById(R.id.sub_item1).setBackgroundColor(Color.parseColor("#fcf5e6"));
                    convertView.findViewById(R.id.sub_item2).setBackgroundColor(Color.parseColor("#fcf5e6"));
                    convertView.findViewById(R.id.sub_item3).setBackgroundColor(Color.parseColor("#fcf5e6"));
                    break;
                case 2:
                    mGrad.setColor(Color.parseColor("#7ce6e5"));
                    convertView.findViewById(R.id.surrounding_type_icon).setBackgroundResource(R.drawable.surround_03);

                    convertView.findViewById(R.id.sub_item1).setBackgroundColor(Color.parseColor("#e5fafa"));
                    convertView.findViewById(R.id.sub_item2).setBackgroundColor(Color.parseColor("#e5fafa"));
                    convertView.findViewById(R.id.sub_item3).setBackgroundColor(Color.parseColor("#e5fafa"));
                    break;
                case 3:
                    mGrad.setColor(Color.parseColor("#ffb4b4"));
                    convertView.findViewById(R.id.surrounding_type_icon).setBackgroundResource(R.drawable.surround_04);

                    convertView.findViewById(R.id.sub_item1).setBackgroundColor(Color.parseColor("#fff0f0"));
                    convertView.findViewById(R.id.sub_item2).setBackgroundColor(Color.parseColor("#fff0f0"));
                    convertView.findViewById(R.id.sub_item3).setBackgroundColor(Color.parseColor("#fff0f0"));
                    break;
            }

            ((TextView)convertView.findViewById(R.id.resources_type_title)).setText(items.get(i).getItemTitle());

            // Text is set only for sub-items that exist, so with fewer than three names the
            // remaining TextViews keep their earlier text from the layout or a recycled cell.
            if(items.get(i).getSubItems().size() > 0){
                ((TextView)convertView.findViewById(R.id.sub_item1)).setText(items.get(i).getSubItems().get(0));
            }
            if(items.get(i).getSubItems().size() > 1){
                ((TextView)convertView.findViewById(R.id.sub_item2)).setText(items.get(i).getSubItems().get(1));
            }
            if(items.get(i).getSubItems().size() > 2){
                ((TextView)convertView.findViewById(R.id.sub_item3)).setText(items.get(i).getSubItems().get(2));
            }

            return convertView;
        }
    }

    /**
     * Holds one cell's title and the names shown beneath it; setSubItems replaces the list
     * reference rather than copying it.
     */
    class ResourcesItem{
        //条目标题
        private String itemTitle;

        //子项目列表
        private List<String> subItems;

        public ResourcesItem(String title){
            this.itemTitle = title;
            // Starts empty so getView's size checks work before any search result arrives.
            this.subItems = new ArrayList<String>();
        }

        public String getItemTitle(){
            return itemTitle;
        }

        public List<String> getSubItems(){
            return subItems;
        }

        public void setSubItems(List<String> subItems){
            this.subItems = subItems;
        }
    }
}
