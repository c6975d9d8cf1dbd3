/*
 * Shows service stations on a Baidu map and in a list held by a ViewSwitcher, and lets the user
 * search for them by keyword. onCreate wires the views, initMapFragment finds the MapView, and
 * startLLocation starts positioning. The first valid location fix stores curlat/curlong and calls
 * searchNearly. Results from that call or from the keyword search doSearch replace the shared
 * stations field, and onSearchDone then refreshes the list adapter, redraws the markers and
 * recentres the map. Tapping a marker builds an info window whose buttons, like the list row
 * buttons, send the station through their view tag to onClick.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.flexbox.FlexboxLayout;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.prisavel.app.car.util.PermissionUtils;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves as the click listener for the search buttons, the list row buttons and the
 * info window buttons, and as the marker click listener; onClick tells these apart by view id.
 */
public class ServiceSearchingBaiduActivity extends HeaderActivity implements View.OnClickListener, BaiduMap.OnMarkerClickListener, InfoWindow.OnInfoWindowClickListener {

    AccountService accountService;
    EditText mapSearchEdit;
    EditText listSearchEdit;

    //地图与列表切换的View
    ViewSwitcher contentSwitcher;
    /**
     * Child indexes inside contentSwitcher; onCreate shows the map child at start.
     */
    private static final int CHILD_MAP = 0;
    private static final int CHILD_LIST = 1;
    LayoutInflater inflater;

    //header栏
    ViewSwitcher headerSwitcher;

    //查找service对象
    ServingStationService servingStationService;

    //定位当前位置
    float curlong = -1.0f;
    /**
     * The value -1 in curlat or curlong means no position is known yet. Both are set only in
     * onReceiveLocation. Distance display, booking and navigation test against -1, while onResume
     * only recentres when both values are greater than 0.
     */
    float curlat = -1.0f;

    /**
     * Holds the info window most recently shown by onMarkerClick.
     */
    private InfoWindow mInfoWindow;

    LinearLayout mapSearchContainer;
    /**
     * Shared result list that searchNearly and doSearch replace wholesale; it may be null, and the
     * adapter reads it directly.
     */
    List<ServiceStation> stations;
    ServiceSearchingAdapter adapter;
    /**
     * Reused on each redraw and cleared first, so that setBounds only sees the current markers.
     */
    private ArrayList<LatLng> allLocationLatLngs;
    private ListView list;

    private static boolean firstLayout = true;
    /**
     * Static, so the flag is shared by every instance of this activity; startLLocation sets it to
     * true, and the first handled fix sets it to false.
     */
    private  static boolean isgotoLocation = true;

    //列表项使用的Holder
    public class StationHolder {
        /**
         * Row views are looked up once by inflateHolder and cached in the row's tag, so that
         * recycled rows skip findViewById.
         */
        public TextView count;
        public TextView name;
        public TextView distance;
        public TextView address;
        public TextView phone;
        public TextView book;
        public RatingBar ratingBar;
        public TextView appointment;
        public TextView navigation;
        public TextView call;

        //范围等信息
        public TextView province;
        public TextView city;
        public TextView area;
        public TextView scope;
        public View provinceLine;
        public View cityLine;
        public View areaLine;
        public TextView core;
        public TextView level;
        public View coreLine;
        public View hierarchyLine;
        public View scopeLine;
    }

    /**
     * A single holder reused by every createInfoWindow call, so its fields always point at the
     * most recently built window. flexAddTextView writes into its flexScope, so
     * inflateWindowHolder must run first.
     */
    StationWindowHolder windowHolder = new StationWindowHolder();
    public class StationWindowHolder {
        FlexboxLayout flexScope;
        TextView tvName, tvAddress, tvDistance, tvNavigation, tvCallTel, tvWbyy;
        LinearLayout llTitle;
    }
    /**
     * 列表模式下的搜索框文字监听器，同步到地图模式的搜索框
     */
    TextWatcher listWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The equality check ends the ping-pong between the two watchers. For example, typing
            // "a" in the list box sets the map box to "a"; mapWatcher then finds the list box
            // already holding "a" and does nothing. Without the check, each setText would trigger
            // the other watcher again.
            if (!mapSearchEdit.getText().toString().equals(s.toString())) {
                mapSearchEdit.setText(s.toString());
            }
        }
    };
    /**
     * Mirror of listWatcher: it copies map-box edits into the list box only when the texts differ.
     */
    TextWatcher mapWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!listSearchEdit.getText().toString().equals(s.toString())) {
                listSearchEdit.setText(s.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_searching);

        setTitle(R.string.service_station_searching);
        // Both services come from the application object, looked up by their class.
        AndroidApplication aa = (AndroidApplication) getApplication();
        servingStationService = aa.getService(ServingStationService.class);
        accountService = aa.getService(AccountService.class);

        contentSwitcher = (ViewSwitcher) findViewById(R.id.searching_switcher);


        inflater = LayoutInflater.from(this);

        mapSearchContainer = (LinearLayout) findViewById(R.id.search_input_container);
        mapSearchEdit = (EditText) findViewById(R.id.map_search_input);
        listSearchEdit = (EditText) findViewById(R.id.list_search_input);
        list = (ListView) findViewById(R.id.search_list);

        findViewById(R.id.map_search).setOnClickListener(this);
        findViewById(R.id.map_search_confirm).setOnClickListener(this);
        findViewById(R.id.list_search_confirm).setOnClickListener(this);

        mapSearchEdit.addTextChangedListener(mapWatcher);
        listSearchEdit.addTextChangedListener(listWatcher);

        getIntent();

        //显示地图
        contentSwitcher.setDisplayedChild(CHILD_MAP);
        //设置Header内容
        setRightButton(R.drawable.service_list);

        // Adds an extra header icon at the first position of the right container; tapping it opens
        // ServiceListActivity and finishes this screen.
        ImageView ivGoList = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        ivGoList.setLayoutParams(layoutParams);
        // The padding of 10 dp is converted to pixels before it is applied to all four sides.
        int ivPadding = Utils.dip2px(this, 10);
        ivGoList.setPadding(ivPadding, ivPadding, ivPadding, ivPadding);
        ivGoList.setImageResource(R.drawable.hl_menu);
        ivGoList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceSearchingBaiduActivity.this.startActivity(new Intent(ServiceSearchingBaiduActivity.this, ServiceListActivity.class));
                ServiceSearchingBaiduActivity.this.finish();
            }
        });
        getRightContainer().addView(ivGoList, 0);

        // The adapter reads the stations field, so it reports 0 rows until a search fills that
        // field.
        adapter = new ServiceSearchingAdapter();
        list.setAdapter(adapter);

        // initMapFragment only finds the MapView. The BaiduMap itself is fetched in onResume,
        // which runs after onCreate, so any location callback that arrives before then is dropped
        // by the null check in onReceiveLocation.
        initMapFragment();
        startLLocation();
    }

    /**
     * 附近没有合作服务商时的提示
     *
     * @param longitude
     * @param latitude
     */

    private void showNoStationTips(float longitude, float latitude) {
        // Shows a fixed short toast; searchNearly calls it when its result is empty or the request
        // fails.
        Toast.makeText(this, "\u9644\u8fd1\u6ca1\u6709\u5408\u4f5c\u670d\u52a1\u5546", Toast.LENGTH_SHORT).show();
    }

    /**
     * 搜索附近服务商
     */
    private void searchNearly(final float longitude, final float latitude) {
        // The execute arguments arrive as params in the same order: params[0] is the longitude and
        // params[1] is the latitude.
        new ApiInvocationTask<Float, List<ServiceStation>>(this) {

            @Override
            protected void onPostExecuteInternal(List<ServiceStation> result) {
                // The result is stored even when it is null or empty, so that onSearchDone clears
                // the old markers and rows and centerMap falls back to the current position.
                stations = result;
                if (stations == null || stations.size() == 0) {
                    showNoStationTips(longitude, latitude);
                }

                onSearchDone();
                super.onPostExecuteInternal(result);
            }

            @Override
            protected List<ServiceStation> doInBackgroundInternal(Float... params) {
                List<ServiceStation> result = servingStationService.searchStationNearly(params[0],
                        params[1]);
                // The sort uses the curlong and curlat fields as they stand when the task runs,
                // not the method's parameters.
                servingStationService.sortByDistanceWithCurrent(result, curlong, curlat);
                return result;
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                //出错显示此tips
                showNoStationTips(longitude, latitude);
                // On failure the stations field is left unchanged, so the list keeps its previous
                // rows; the map is only recentred on the user's position.
                locateInCurrent();
            }
        }.execute(longitude, latitude);
    }

    @Override
    protected void onRightClicked(View v) {

        gotoWeixinSercice(this);

    }

    /**
     * Every method reads the activity's stations field; getCount returns 0 while it is null, so
     * getView is only called when the list exists.
     */
    public class ServiceSearchingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stations == null ? 0 : stations.size();
        }

        @Override
        public Object getItem(int position) {
            return stations == null ? null : stations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StationHolder h;
            // When convertView is null a new row and holder are inflated; otherwise the holder
            // cached in the recycled view's tag is reused.
            if (convertView == null) {
                h = new StationHolder();
                convertView = LayoutInflater.from(ServiceSearchingBaiduActivity.this).inflate(R.layout.item_service_station, parent, false);
                inflateHolder(h, convertView);
                convertView.setTag(h);
            } else {
                h = (StationHolder) convertView.getTag();
            }

            ServiceStation station = (ServiceStation) getItem(position);
            // The number is shown starting at 1: position 0 is displayed as 1.
            h.count.setText(getString(R.string.position_with_comma_format, position + 1));
            h.name.setText(station.getName());
            // The distance is formatted only when both coordinates are known; otherwise a fixed
            // unknown-distance text is shown.
            if (curlat != -1 && curlong != -1) {
                h.distance.setText(getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
            } else {
                h.distance.setText(R.string.unknown_distance);
            }

            h.address.setText(station.getAddress());
            //只取第一个号码，有区号时加上区号
            String tele = getString(R.string.none);
            // Only the first telephone is shown, prefixed by its region code and a hyphen when one
            // exists: region "010" with number "12345678" gives "010-12345678". Without telephones
            // the text stays at the "none" string.
            if (station.hasTeles()) {
                ServiceStation.Telephone t = station.getTeles().get(0);
                if (TextUtils.isEmpty(t.getRegionNum())) {
                    tele = t.getTeleNum();
                } else {
                    tele = t.getRegionNum() + "-" + t.getTeleNum();
                }
            }
            h.phone.setText(tele);
            h.book.setTag(station);
            h.book.setOnClickListener(ServiceSearchingBaiduActivity.this);
            // Booking and calling are enabled only when the shown text is neither empty nor the
            // "none" string.
            h.book.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));
            // An empty or unparseable level becomes a rating of 0.
            h.ratingBar.setRating(ratingStr2Float(station.getLevel()));

            h.call.setTag(station);
            h.call.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));
            h.call.setOnClickListener(ServiceSearchingBaiduActivity.this);

            //范围等信息
            h.province.setText(station.getProvince());
            h.city.setText(station.getCity());
            h.area.setText(station.getArea());
            h.scope.setText(station.getScope());
            // A core value equal to "y" shows one fixed text, and any other value shows the other.
            h.core.setText(station.getCore().equals("y") ? "\u662f" : "\u5426");

            return convertView;
        }

    }

    //去定位当前位置
    private void locateInCurrent() {
        // Does nothing until a position is known and the BaiduMap has been obtained in onResume;
        // otherwise it centres on the user at zoom 17.
        if (curlat != -1 && curlong != -1 && mMapView != null) {
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng(curlat, curlong), 17.0F);
            mMapView.setMapStatus(mapStatusUpdate);
        }
    }

    /**
     * 移动地图，看到所有标注点
     *
     * @param stations
     */
    private void centerMap(List<ServiceStation> stations) {
        // Computes the bounding box of all stations and derives a zoom level from its larger side;
        // with no stations it falls back to the current position.
        float latFrom = 0f, latTo = 0f, lngFrom = 0f, lngTo = 0f;
        if (stations == null || stations.size() == 0) {
            locateInCurrent();
        } else {
            for (int i = 0, max = stations.size(); i < max; i++) {
                ServiceStation loc = stations.get(i);
                // The first station sets both ends of each range. The else-if is enough after that
                // because latFrom never exceeds latTo, so a value cannot be below the minimum and
                // above the maximum at once.
                if (i == 0) {
                    latFrom = latTo = loc.getLatitude();
                    lngFrom = lngTo = loc.getLongitude();
                } else {
                    float lat = loc.getLatitude();
                    float lng = loc.getLongitude();

                    if (lat < latFrom) {
                        latFrom = lat;
                    } else if (lat > latTo) {
                        latTo = lat;
                    }

                    if (lng < lngFrom) {
                        lngFrom = lng;
                    } else if (lng > lngTo) {
                        lngTo = lng;
                    }
                }
            }

            //计算中心点
            LatLng center = new LatLng((latFrom + latTo) / 2, (lngFrom + lngTo) / 2);
            //计算缩放范围
            double rangeLat = Math.abs(latFrom - latTo);
            double rangeLng = Math.abs(lngFrom - lngTo);
            double range = Math.max(rangeLat, rangeLng);
            //设置有一个最低范围
            if (range == 0) {
                // A single station, or stations on one spot, give a range of 0, which would divide
                // 360 by zero; the floor of 0.001 avoids that.
                range = 0.001;
            }
            // 用全球的宽度除以视野的宽度然后以2为底取对数，即可得到以中心点为地图中心的地图缩放层级
            float zoomLevel = (float) (Math.log(360 / range) / Math.log(2)) + 1;
            if (zoomLevel > 17f) {
                zoomLevel = 17f;
            }
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(center, zoomLevel);
            mMapView.setMapStatus(mapStatusUpdate);
        }
    }

    /**
     * Runs on every search result, in this order: refresh the list rows, clear all overlays, add
     * the new markers and recentre. It needs mMapView to have been set in onResume.
     */
    private void onSearchDone() {
        adapter.notifyDataSetChanged();

        // Clearing first keeps markers from earlier searches from piling up.
        mMapView.clear();
        //重新添加地图标注
        addStationOnMap();
        // centerMap issues its own map status update after the setBounds call made inside
        // addStationOnMap.
        centerMap(stations);
    }

    /**
     * 添加服务商在地图上的标注
     */
    private void addStationOnMap() {
        // An empty result returns before touching allLocationLatLngs or calling setBounds.
        if (stations == null || stations.size() == 0)
            return;

        // 添加覆盖物
        if (allLocationLatLngs == null) {
            allLocationLatLngs = new ArrayList<>();
        } else {
            allLocationLatLngs.clear();
        }

        for (ServiceStation ss : stations) {
            // Each marker icon is a view inflated from a layout and turned into a bitmap. Stations
            // whose isPartner is "1" get the red marker image, and the station name is drawn on
            // the icon.
            View icon = inflater.inflate(R.layout.car_loc_marker, null);
            TextView plateText = (TextView) icon.findViewById(R.id.plate_number);
            ImageView markerIcon = (ImageView) icon.findViewById(R.id.marker);
            if ("1".equals(ss.getIsPartner())) {
                markerIcon.setImageResource(R.drawable.marker_service_red);
            } else {
                markerIcon.setImageResource(R.drawable.marker_service);
            }
            plateText.setText(ss.getName());

            //            定位
            LatLng ll = new LatLng(ss.getLatitude(), ss.getLongitude());
            allLocationLatLngs.add(ll);

            MarkerOptions markerOptions = new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromView(icon)).zIndex(9);

            Marker marker = (Marker) mMapView.addOverlay(markerOptions);

            // The station is stored on the marker under the key "ServiceStation"; onMarkerClick
            // reads it back with that key.
            Bundle bundle = new Bundle();
            bundle.putSerializable("ServiceStation", ss);
            marker.setExtraInfo(bundle);// key-value
        }

        //  绘制完之后，设置当前mapView的最大范围回弹
        setBounds(allLocationLatLngs,0);

    }

    /**
     * Fits the camera to all marker positions, with 120 of padding on the left, top and right and
     * paddingBottom at the bottom. setViewPadding then replaces the padding set in onResume (30,
     * 0, 30, 20) with 0, 0, 0, paddingBottom.
     */
    private void setBounds(ArrayList<LatLng> mLatLngs, int paddingBottom) {
        int padding = 120;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mLatLngs);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build(), padding, padding, padding, paddingBottom);
        mMapView.setMapStatus(mapStatusUpdate);
        mMapView.setViewPadding(0, 0, 0, paddingBottom);
    }

    /**
     * 提交搜索
     */
    private void doSearch(final String key) {
        // The key comes from EditText text and so is never null; a blank key, even one made only
        // of spaces, only shows a prompt toast.
        if (TextUtils.isEmpty(key.trim())) {
            Toast.makeText(this, R.string.please_search_key, Toast.LENGTH_SHORT).show();
        } else {
            new ApiInvocationTask<String, List<ServiceStation>>(this) {
                @Override
                protected void onPostExecuteInternal(List<ServiceStation> result) {
                    stations = result;
                    if (stations == null || stations.isEmpty()) {
                        Toast.makeText(ServiceSearchingBaiduActivity.this, R.string.empty_search_service,
                                Toast.LENGTH_SHORT).show();
                    }
                    onSearchDone();
                    super.onPostExecuteInternal(result);
                }

                @Override
                protected List<ServiceStation> doInBackgroundInternal(String... params) {
                    // Results are sorted by their distance from curlong/curlat as those fields
                    // stand when the task runs.
                    List<ServiceStation> result = servingStationService.searchStationByKey(params[0]);
                    servingStationService.sortByDistanceWithCurrent(result, curlong, curlat);
                    return result;
                }

                /**
                 * 请求网络失败回调方法
                 * @param status
                 * @param message
                 */
                @Override
                protected void onInvocationFailed(String status, String message) {
                    // Shows the failure message in a formatted toast; stations, the list and the
                    // markers keep their previous contents.
                    super.onInvocationFailed(status, message);
                    Toast.makeText(ServiceSearchingBaiduActivity.this,
                            getString(R.string.search_service_error_format, message),
                            Toast.LENGTH_SHORT).show();
                }
            }.execute(key);
        }
    }

    @Override
    public void onClick(View v) {
        // List rows and info windows store their ServiceStation in each clickable view's tag, and
        // the cases below read it back from v.
        switch (v.getId()) {
            // 预约
            case R.id.appointment:
                // The booking screen opens only from loginSuccess, which CheckLoginView calls; the
                // other callbacks do nothing. Only this branch adds bookType "repair".
                CheckLoginView.checkLogin(this, new CheckLoginView.OnLoginListener() {
                    @Override
                    public void onBack() {

                    }

                    @Override
                    public void ResetPwdCall() {

                    }

                    @Override
                    public void loginSuccess() {
                        ServiceStation station = (ServiceStation) v.getTag();
                        String tele = null;
                        //默认取第一个总机号
                        if (station.hasTeles()) {
                            ServiceStation.Telephone t = station.getTeles().get(0);
                            //有区号时加上区号
                            if (TextUtils.isEmpty(t.getRegionNum())) {
                                tele = t.getTeleNum();
                            } else {
                                tele = t.getRegionNum() + "-" + t.getTeleNum();
                            }
                        }
                        Intent intent = new Intent(ServiceSearchingBaiduActivity.this, ServiceStationBookActivity.class);

                        intent.putExtra("code", station.getCode());
                        intent.putExtra("name", station.getName());
                        intent.putExtra("phone", tele);
                        intent.putExtra("bookType", "repair");
                        if (curlat == -1 || curlong == -1) {
                            intent.putExtra("distance", getString(R.string.unknown_distance));
                        } else {
                            intent.putExtra("distance", getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
                        }

                        startActivity(intent);
                    }

                    @Override
                    public void loginFail(String err_msg) {

                    }
                }, false);
                break;
            // 预约维修
            case R.id.book:
                // Builds the same booking intent as the appointment case but without the bookType
                // extra.
                CheckLoginView.checkLogin(this, new CheckLoginView.OnLoginListener() {
                    @Override
                    public void onBack() {

                    }

                    @Override
                    public void ResetPwdCall() {

                    }

                    @Override
                    public void loginSuccess() {
                        ServiceStation station = (ServiceStation) v.getTag();
                        String tele = null;
                        //默认取第一个总机号
                        if (station.hasTeles()) {
                            ServiceStation.Telephone t = station.getTeles().get(0);
                            //有区号时加上区号
                            if (TextUtils.isEmpty(t.getRegionNum())) {
                                tele = t.getTeleNum();
                            } else {
                                tele = t.getRegionNum() + "-" + t.getTeleNum();
                            }
                        }

                        Intent intent = new Intent(ServiceSearchingBaiduActivity.this, ServiceStationBookActivity.class);

                        intent.putExtra("code", station.getCode());
                        intent.putExtra("name", station.getName());
                        intent.putExtra("phone", tele);

                        if (curlat == -1 || curlong == -1) {
                            intent.putExtra("distance", getString(R.string.unknown_distance));
                        } else {
                            intent.putExtra("distance", getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
                        }

                        startActivity(intent);
                    }

                    @Override
                    public void loginFail(String err_msg) {

                    }
                }, false);

                break;
            // 手机导航
            case R.id.navigation:
                // Navigation needs a known position here, yet passes null as the origin; only the
                // station's coordinates are given as the destination.
                if (curlat != -1 && curlong != -1) {
                    ServiceStation navStation = (ServiceStation) v.getTag();
                    OpenLocalMapUtils.openLocalMapRoute(this, null, null, (double) navStation.getLatitude(), (double) navStation.getLongitude(), null, null);
                } else {
                    Toast.makeText(this, "\u624b\u673a\u5b9a\u4f4d\u4e0d\u5230\u60a8\u7684\u4f4d\u7f6e,\u65e0\u6cd5\u5bfc\u822a", Toast.LENGTH_LONG).show();
                }
                break;
            // 电话
            case R.id.call:
                CustomerDialogBuilder b = new CustomerDialogBuilder(this);
                ServiceStation station = (ServiceStation) v.getTag();
                // The number is built the same way as in the list row. The bold, light-blue spans
                // cover the span of the dialog text that indexOf finds for the number.
                String tele = null;
                //默认取第一个总机号
                if (station.hasTeles()) {
                    ServiceStation.Telephone t = station.getTeles().get(0);
                    //判断是否有区号
                    if (TextUtils.isEmpty(t.getRegionNum())) {
                        tele = t.getTeleNum();
                    } else {
                        tele = t.getRegionNum() + "-" + t.getTeleNum();
                    }
                }
                final String phone = tele;
                String content = getString(R.string.confirm_call_format, tele);
                int start = content.indexOf(phone);

                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                ssb.setSpan(new BoldTextSpan(), start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), start,
                        start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setMessage(ssb).setRightButton(R.string.cancel, null)
                        .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // When CALL_PHONE is missing, the permission is requested and the
                                // dial is abandoned, so the user has to confirm again after
                                // granting it.
                                if (PermissionUtils.requestLackedPermissions(ServiceSearchingBaiduActivity.this, Manifest.permission.CALL_PHONE)) {
                                    return;
                                }
                                Intent call = new Intent(Intent.ACTION_CALL);
                                // Hyphens are removed before dialing: "010-12345678" becomes
                                // tel:01012345678. ACTION_CALL places the call directly, without
                                // showing the dialer.
                                call.setData(Uri.parse("tel:" + phone.replace("-", "")));
                                startActivity(call);
                            }
                        }).show();
                break;
            // 地图模式下的搜索
            case R.id.map_search:
                // Toggles the map-mode search box between visible and gone.
                mapSearchContainer
                        .setVisibility(mapSearchContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            // 地图模式下的搜索确认
            case R.id.map_search_confirm:
                doSearch(mapSearchEdit.getText().toString());
                // The box hides whenever the raw text is non-empty. A text of only spaces
                // therefore hides it, even though doSearch only shows its prompt for that text.
                if (!TextUtils.isEmpty(mapSearchEdit.getText().toString())) {
                    mapSearchContainer.setVisibility(View.GONE);
                }
                break;

            case R.id.list_search_confirm:
                doSearch(listSearchEdit.getText().toString());
                break;
            case R.id.tv_call_tel://电话
                // A switch shares one scope, so this case reuses the variables declared in the
                // call case and assigns them fresh.
                b = new CustomerDialogBuilder(this);
                station = (ServiceStation) v.getTag();
                // getStationTel keeps only the first run of digits and hyphens; a station without
                // telephones gives null, and the user gets a toast instead of a dialog.
                final String phone_ = getStationTel(station);
                if (TextUtils.isEmpty(phone_)) {
                    Toast.makeText(this, "\u65e0\u53f7\u7801", Toast.LENGTH_SHORT).show();
                } else {
                    content = getString(R.string.confirm_call_format, phone_);
                    start = content.indexOf(phone_);

                    ssb = new SpannableStringBuilder(content);
                    ssb.setSpan(new BoldTextSpan(), start, start + phone_.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), start,
                            start + phone_.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.setMessage(ssb).setRightButton(R.string.cancel, null)
                            .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (PermissionUtils.requestLackedPermissions(ServiceSearchingBaiduActivity.this, Manifest.permission.CALL_PHONE)) {
                                        return;
                                    }
                                    Intent call = new Intent(Intent.ACTION_CALL);
                                    call.setData(Uri.parse("tel:" + phone_.replace("-", "")));
                                    startActivity(call);
                                }
                            }).show();
                }
                break;
            case R.id.tv_wbyy:
                ServiceStation navStation = (ServiceStation) v.getTag();
                // Only stations whose isWbxf is "1" open the login-gated web page built from their
                // service id; others get a toast.
                if ("1".equals(navStation.getIsWbxf())) {
                    LoginActivity.openLoginAfter(this, CordovaWebActivity.getStartIntent(this, Const.getBookMaintenanceWithServiceId(navStation.getServiceId())));
                } else {
                    Toast.makeText(this, "\u672a\u5f00\u901a\u7ef4\u4fdd\u5148\u950b\u670d\u52a1", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_navigation://手机导航

                // The origin stays null when the position is unknown, so a route is still
                // requested with only the destination and the station name.
                Double currentLat = null;
                Double currentLon = null;
                if (curlat != -1 && curlong != -1) {
                    currentLat = Double.valueOf(curlat);
                    currentLon = Double.valueOf(curlong);
                }
                ServiceStation navStation_ = (ServiceStation) v.getTag();
                OpenLocalMapUtils.openLocalMapRoute(this, currentLat, currentLon,
                        (double) navStation_.getLatitude(), (double) navStation_.getLongitude(), null, navStation_.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the station has no telephones. Otherwise it builds region-number text like
     * the list does and returns the first run of digits and hyphens in it: "0571-8888 ext 2" gives
     * "0571-8888". If there is no such run, the whole text is returned.
     */
    private String getStationTel(ServiceStation station) {
        if (!station.hasTeles()) {
            return null;
        }
        ServiceStation.Telephone t = station.getTeles().get(0);
        String tel;
        //判断是否有区号
        if (TextUtils.isEmpty(t.getRegionNum())) {
            tel = t.getTeleNum();
        } else {
            tel = t.getRegionNum() + "-" + t.getTeleNum();
        }
        //取出号码中第一段由数字和横线组成的部分
        String patternStr = "[\\d-]+";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(tel);
        return matcher.find() ? matcher.group() : tel;
    }

    //填充Holder
    private void inflateHolder(StationHolder h, View view) {

        h.count = (TextView) view.findViewById(R.id.count);
        h.name = (TextView) view.findViewById(R.id.name);
        h.distance = (TextView) view.findViewById(R.id.distance);
        h.address = (TextView) view.findViewById(R.id.address_text);
        h.phone = (TextView) view.findViewById(R.id.tell_text);
        h.book = (TextView) view.findViewById(R.id.book);
        h.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        //预约维修
        h.appointment = (TextView) view.findViewById(R.id.appointment);
        h.navigation = (TextView) view.findViewById(R.id.navigation);
        h.call = (TextView) view.findViewById(R.id.call);

        //范围等信息
        h.scope = (TextView) view.findViewById(R.id.scope_text);

        h.provinceLine = view.findViewById(R.id.province_line);
        h.cityLine = view.findViewById(R.id.city_line);
        h.areaLine = view.findViewById(R.id.city_area_line);
        h.coreLine = view.findViewById(R.id.core_line);
        h.hierarchyLine = view.findViewById(R.id.hierarchy_line);
        h.scopeLine = view.findViewById(R.id.scope_line);

        h.province = (TextView) view.findViewById(R.id.province);
        h.city = (TextView) view.findViewById(R.id.city);
        h.area = (TextView) view.findViewById(R.id.city_area);
        h.core = (TextView) view.findViewById(R.id.core_text);
        h.level = (TextView) view.findViewById(R.id.hierarchy_text);
    }

    private void inflateWindowHolder(StationWindowHolder h, View view) {
        h.tvName = (TextView) view.findViewById(R.id.tv_name);
        h.flexScope = (FlexboxLayout) view.findViewById(R.id.flex_scope);
        h.tvAddress = (TextView) view.findViewById(R.id.tv_address);
        h.tvDistance = (TextView) view.findViewById(R.id.tv_distance);
        h.tvNavigation = (TextView) view.findViewById(R.id.tv_navigation);
        h.tvCallTel = (TextView) view.findViewById(R.id.tv_call_tel);
        h.tvWbyy = (TextView) view.findViewById(R.id.tv_wbyy);
        h.llTitle = (LinearLayout) view.findViewById(R.id.ll_title);
    }

    /**
     * Returns null for a null station. The layout is inflated against contentSwitcher only for its
     * layout params and is not attached to it. Every call overwrites windowHolder.
     */
    public View createInfoWindow(ServiceStation station) {
        View view = null;
        if (station != null) {
            view = LayoutInflater.from(this).inflate(R.layout.layout_service_station_window, contentSwitcher, false);
            inflateWindowHolder(windowHolder, view);
            windowHolder.tvName.setText(station.getName());

            // Scope tags are the comma-separated parts of the scope. The first tag has a 0 dp left
            // margin and the rest 2 dp, and after the scope tags the next tag gets 10 dp. Example:
            // scope "A,B" with isPartner "1" gives margins 0, 2 and then 10 for the partner tag.
            windowHolder.flexScope.removeAllViews();
            int scopeMarginLeftDp = 0;
            if (!TextUtils.isEmpty(station.getScope())) {
                String[] ss = station.getScope().split(",");
                for (String s : ss) {
                    flexAddTextView(s, R.drawable.shape_bg_service_scope, getResources().getColor(R.color.bluebg),
                            scopeMarginLeftDp);
                    scopeMarginLeftDp = 2;
                }
                scopeMarginLeftDp = 10;
            }
            if ("1".equals(station.getIsPartner())) {
                flexAddTextView("\u6388\u6743\u670d\u52a1\u5546", R.drawable.shape_bg_service_tag, Color.WHITE, scopeMarginLeftDp);
                // A following isWbxf tag gets 2 dp after a partner tag. Without a partner tag it
                // gets 10 dp if scope tags exist and 0 dp if none do.
                scopeMarginLeftDp = 2;
            }
            if ("1".equals(station.getIsWbxf())) {
                flexAddTextView("\u7ef4\u4fdd\u5148\u950b", R.drawable.shape_bg_service_tag, Color.WHITE, scopeMarginLeftDp);
                // The text colour of the wbyy button is darker when isWbxf is "1" and lighter
                // otherwise.
                windowHolder.tvWbyy.setTextColor(Color.parseColor("#666666"));
            } else {
                windowHolder.tvWbyy.setTextColor(Color.parseColor("#999999"));
            }
            windowHolder.tvAddress.setText(station.getAddress());

            if (curlat != -1 && curlong != -1) {
                // The distance value is printed unformatted with " km" appended, unlike the
                // formatted text used in the list.
                windowHolder.tvDistance.setText(station.getDistance(curlong, curlat) + " km");
            } else {
                windowHolder.tvDistance.setText(getString(R.string.unknown_distance));
            }

            windowHolder.tvCallTel.setTag(station);
            windowHolder.tvCallTel.setOnClickListener(this);
            windowHolder.tvNavigation.setTag(station);
            windowHolder.tvNavigation.setOnClickListener(this);
            windowHolder.tvWbyy.setTag(station);
            windowHolder.tvWbyy.setOnClickListener(this);
            // After the title row's first layout, the name gets the row's inner width (measured
            // width minus both paddings); the listener then removes itself so it runs only once.
            windowHolder.llTitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int remainWidth = windowHolder.llTitle.getMeasuredWidth()
                            - windowHolder.llTitle.getPaddingLeft() - windowHolder.llTitle.getPaddingRight();
                    windowHolder.tvName.setWidth(remainWidth);
                    windowHolder.llTitle.removeOnLayoutChangeListener(this);
                }
            });
        }
        return view;
    }

    private void flexAddTextView(String text, int bgResId, int textColor, int scopeMarginLeftDp) {
        TextView tvScope = new TextView(this);
        // The size of 1 dp in pixels is truncated to an int, and the other sizes are multiples of
        // it: at a density of 2.75 it gives 2 px, so a 10 dp margin becomes 20 px.
        int pxOfDp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int pxOfDp2 = pxOfDp1 * 2;
        int pxOfDp3 = pxOfDp1 * 3;
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(scopeMarginLeftDp * pxOfDp1, pxOfDp1, 0, pxOfDp1);
        tvScope.setLayoutParams(layoutParams);
        tvScope.setPadding(pxOfDp3, pxOfDp2, pxOfDp3, pxOfDp2);
        tvScope.setBackgroundResource(bgResId);
        tvScope.setTextColor(textColor);
        tvScope.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        tvScope.setText(text);
        // Adds the tag to the flex container of the window currently held by windowHolder.
        windowHolder.flexScope.addView(tvScope);
    }

    //将rating星级字符串转化为浮点数
    private float ratingStr2Float(String rating) {
        float result = 0;
        if (!TextUtils.isEmpty(rating)) {
            try {
                // "4.5" gives 4.5; text that cannot be parsed is caught and leaves the result at
                // 0.
                result = Float.valueOf(rating);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 地图标注的点击监听，弹出服务商信息窗口
     *
     * @param marker
     * @return
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Reads the station that addStationOnMap stored under the "ServiceStation" key; the window
        // is placed at the marker's position with a y offset of -100.
        Bundle b = marker.getExtraInfo();

        ServiceStation obj = (ServiceStation) b.get("ServiceStation");
        if (obj != null) {
            View v = createInfoWindow(obj);
            if (v != null) {
                mInfoWindow = new InfoWindow(v, marker.getPosition(), -100);
                mMapView.showInfoWindow(mInfoWindow);
            }
        } else {
            marker.hideInfoWindow();
        }

        return false;
    }

    @Override
    public void onInfoWindowClick() {
        // Shows a fixed English toast.
        Toast.makeText(this, "Click on InfoWindow", Toast.LENGTH_LONG).show();
    }

    //选用百度地图

    /**
     * 地图及定位相关
     */
    private LocationClient mLocationClient;
    MyLocationListener myLocationListener;
    /**
     * The BaiduMap taken from mpv in onResume; it stays null until then.
     */
    private BaiduMap mMapView;
    private CoordinateConverter converter;

    /**
     * Asks for fine location through requestPermissions, finds the MapView only once, and sets the
     * converter's source type to GPS.
     */
    private void initMapFragment() {
        /**
         * 首先应该拿到百度地图MapView地图框对象
         */
        requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (mpv == null) {
            mpv = (MapView) findViewById(R.id.service_map);
        }
        converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);

    }

    MapView mpv;

    @Override
    public void onResume() {
        super.onResume();
        //获得地图的实例
        if (mpv != null) {
            // The BaiduMap is fetched again on every resume. The view padding, the marker listener
            // and the my-location layer are applied to it each time.
            mMapView = mpv.getMap();
            if (mMapView != null) {
                //设置地图四边的padding
                mMapView.setViewPadding(30, 0, 30, 20);
                // 标注点击监听，用于弹出信息窗口
                mMapView.setOnMarkerClickListener(this);
                //设置可以显示定位的View
                mMapView.setMyLocationEnabled(true);
                // Recentres at zoom 17 only when both stored coordinates are positive.
                if (curlat > 0 && curlong > 0) {
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng
                            (curlat, curlong), 17.0F);
                    mMapView.setMapStatus(mapStatusUpdate);
                }
            }
        }
    }

    /**
     * 初始化定位
     * <p/>
     * 首先监听，然后启动定位，同时需要一个标识是否是要显示定位到当前
     */

    private void startLLocation() {
        //初始化定位的客户端
        mLocationClient = new LocationClient(this);
        // Asks for bd09ll coordinates so that fixes can be plotted on the Baidu map without
        // conversion, with callbacks every 1000 ms. The listener is registered before start so
        // that the first callback is not missed.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); //打开gps
        option.setCoorType("bd09ll"); //设置坐标类型
        option.setScanSpan(1000); //设置定位请求回调间隔为1000ms
        mLocationClient.setLocOption(option);
        myLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myLocationListener);
        //  定位
        mLocationClient.start();
        //标记定位成功后需移动到当前位置
        isgotoLocation = true;
    }

    // 定位结果监听
    public class MyLocationListener extends BDAbstractLocationListener {

        /**
         * While mMapView is still null the method returns before stopping the client, so callbacks
         * keep arriving every 1000 ms until the map is ready.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mMapView == null) {
                return;
            }
            // A latitude whose string form is "4.9E-324" (the string of Double.MIN_VALUE) is
            // treated as no fix and ignored.
            if (!"4.9E-324".equals(String.valueOf(location.getLatitude()))) {
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(location.getDirection())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude())
                        .build();
                mMapView.setMyLocationData(locData);
                // Stopping after the first valid fix means each start yields one handled position.
                mLocationClient.stop();
                // Only the first handled fix stores the position, starts the nearby search and
                // moves the camera. locateInCurrent zooms to 17 and gotoLocation then zooms out to
                // 8; when the results arrive, onSearchDone recentres again.
                if (isgotoLocation == true) {
                    LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                    curlat = (float) center.latitude;
                    curlong = (float) center.longitude;
                    locateInCurrent();
                    // 搜索附近的数据
                    searchNearly((float) center.longitude, (float) center.latitude);
                    gotoLocation(center);
                    isgotoLocation = false;
                }
            }
        }
    }

    /**
     * Centres on the given point at a fixed zoom of 8.
     */
    private void gotoLocation(LatLng center) {
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(center, 8.0F);
        mMapView.setMapStatus(mapStatusUpdate);
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered and the client stopped before super.onDestroy.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(myLocationListener);
            mLocationClient.stop();
        }
        super.onDestroy();
    }
}
