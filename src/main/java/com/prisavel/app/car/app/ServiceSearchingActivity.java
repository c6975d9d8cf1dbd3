/*
 * Screen that finds car service stations near the user and shows them both as map markers and as
 * rows in a list, switching between the two with a ViewSwitcher. A coarse location fix fills
 * curlat and curlong, and the nearby search then replaces the shared stations list. onSearchDone
 * pushes that list to the adapter, redraws the markers and moves the camera, and a keyword search
 * from either search box follows the same path. Buttons in list rows and in marker info windows
 * all send their clicks to onClick, which reads the ServiceStation stored in the view's tag. Until
 * a location arrives, curlat and curlong stay at -1, and every distance or route feature checks
 * for that value first.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.google.android.flexbox.FlexboxLayout;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.prisavel.app.car.util.PermissionUtils;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for map markers, map clicks, camera changes and info windows,
 * all registered in initMap. It is also the click handler for every station button, and onClick
 * tells them apart by view id.
 */
public class ServiceSearchingActivity extends HeaderActivity implements View.OnClickListener, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener, AMap.OnCameraChangeListener {

  /**
   * The two indexes are the child positions inside contentSwitcher: 0 is the map and 1 is the
   * list.
   */
  private static final int CHILD_MAP = 0;
  private static final int CHILD_LIST = 1;

  private AMap aMap;

  // 定位
  private LocationSource.OnLocationChangedListener locationChangedListener;
  /**
   * This proxy is created in initMap with GPS turned off. activate creates it again only when it
   * is still null.
   */
  private LocationManagerProxy locationManagerProxy;

  /**
   * Zoom values are floats, so a change smaller than this tolerance does not count as a zoom
   * change in isZoomLevelChanged.
   */
  private static final float EPSILON = 1E-5f;
  // 标记点间距小于该像素数时视为过近
  private static final int MARKER_TOO_CLOSE_THRESHOLD = 50;

  /**
   * Holds the zoom the camera had the last time a change was handled. It is set first in initMap
   * and updated in onCameraChangeFinish.
   */
  private float lastZoom = 0;

  ServingStationService servingStationService;
  AccountService accountService;
  LocationService locationService;

  /**
   * One list is shared by the adapter, the map markers and centerMap. Each search replaces the
   * whole list and may set it to null, so every reader checks for null or empty first.
   */
  List<ServiceStation> stations;

  ViewSwitcher contentSwitcher;
  LayoutInflater inflater;

  LinearLayout mapSearchContainer;
  EditText mapSearchEdit;
  EditText listSearchEdit;

  private ListView list;
  ServiceSearchingAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_searching);
    setTitle(R.string.service_station_searching);

    // Services are looked up before the location callback is registered further down, because that
    // callback uses servingStationService through searchNearly.
    AndroidApplication aa = (AndroidApplication) getApplication();
    servingStationService = aa.getService(ServingStationService.class);
    accountService = aa.getService(AccountService.class);
    locationService = aa.getService(LocationService.class);

    contentSwitcher = (ViewSwitcher) findViewById(R.id.searching_switcher);

    inflater = LayoutInflater.from(this);

    mapSearchContainer = (LinearLayout) findViewById(R.id.search_input_container);
    mapSearchEdit = (EditText) findViewById(R.id.map_search_input);
    listSearchEdit = (EditText) findViewById(R.id.list_search_input);

    list = (ListView) findViewById(R.id.search_list);

    findViewById(R.id.map_search).setOnClickListener(this);
    findViewById(R.id.map_search_confirm).setOnClickListener(this);
    findViewById(R.id.list_search_confirm).setOnClickListener(this);

    // The two watchers copy text between the map and list search boxes, so both views always show
    // the same query.
    mapSearchEdit.addTextChangedListener(mapWatcher);
    listSearchEdit.addTextChangedListener(listWatcher);

    getIntent();

    // The map is the first view shown; the list button added to the header opens a separate
    // activity rather than switching to the list child.
    contentSwitcher.setDisplayedChild(CHILD_MAP);

    setRightButton(R.drawable.service_list);

    ImageView ivGoList = new ImageView(this);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    ivGoList.setLayoutParams(layoutParams);
    int ivPadding = Utils.dip2px(this, 10f);
    ivGoList.setPadding(ivPadding, ivPadding, ivPadding, ivPadding);
    ivGoList.setImageResource(R.drawable.hl_menu);
    ivGoList.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  // This activity is finished after the list screen starts, so pressing Back there does
		  // not come back to this map.
		  startActivity(new Intent(ServiceSearchingActivity.this,ServiceListActivity.class));
		  finish();
      }
    });
    // Index 0 places the list icon before anything already in the header's right container.
    getRightContainer().addView(ivGoList, 0);

    adapter = new ServiceSearchingAdapter();
    list.setAdapter(adapter);

    // The map has to exist before the location request below, because the success path calls
    // locateInCurrent and onSearchDone, and both use aMap.
    initMap();

    locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
      @Override
      public void onLocated(LocationService.Location location) {
        Log.d("TAG", "Located. " + location.city + ", " + location.latitude + ", " + location.longitude);
        // Storing the coordinates first lets searchNearly sort the results by distance from this
        // fix.
        curlat = (float) location.latitude;
        curlong = (float) location.longitude;
        locateInCurrent();
        // Longitude is passed before latitude, matching the order in which searchNearly hands its
        // parameters to the service.
        searchNearly((float)location.longitude, (float)location.latitude);
      }

      @Override
      public void onFailedLocating() {
        Toast.makeText(ServiceSearchingActivity.this, R.string.get_my_location_error, Toast.LENGTH_SHORT).show();
        // If no location is found, no search runs, so stations stays null and the list shows the
        // default empty view.
        list.setEmptyView(findViewById(R.id.ss_default));
      }
    });

  }



  private void showNoStationTips(float longitude, float latitude) {
	  Toast.makeText(ServiceSearchingActivity.this, "附近没有合作服务商", Toast.LENGTH_SHORT).show();
  }

  /**
   * Searches around a point, sorts the results by distance from the stored current location and
   * publishes them through onSearchDone. Longitude and latitude are also captured as finals so the
   * result callbacks can reach them.
   */
  private void searchNearly(final float longitude, final float latitude) {
    new ApiInvocationTask<Float, List<ServiceStation>>(this) {
      @Override
      protected void onPostExecuteInternal(List<ServiceStation> result) {
        // The result replaces stations even when it is empty or null, so old stations disappear
        // from the list and the map.
        stations = result;
        if (stations == null || stations.size() == 0) {
          showNoStationTips(longitude, latitude);
        }
        // onSearchDone still runs on an empty result. centerMap then falls back to
        // locateInCurrent, so the camera goes to the user.
        onSearchDone();
        super.onPostExecuteInternal(result);
      }

      @Override
      protected List<ServiceStation> doInBackgroundInternal(Float... params) {
        // params[0] is the longitude and params[1] the latitude, in the order given to execute.
        List<ServiceStation> result = servingStationService.searchStationNearly(params[0], params[1]);
        servingStationService.sortByDistanceWithCurrent(result, curlong, curlat);
        return result;
      }

      @Override
      protected void onInvocationFailed(String status, String message) {
        showNoStationTips(longitude, latitude);
        // On failure stations is left as it was, and only the camera moves to the user's position.
        locateInCurrent();
      }
    }.execute(longitude, latitude);
  }

  private void initMap() {
    // 获取定位控制器
    locationManagerProxy = LocationManagerProxy.getInstance(this);
    // 设置不允许使用GPS定位
    locationManagerProxy.setGpsEnable(false);
    // The guard makes the fragment lookup and listener setup run just once, even if initMap is
    // called again.
    if (aMap == null) {
      aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.service_map)).getMap();
      UiSettings uiSettings = aMap.getUiSettings();
      uiSettings.setMyLocationButtonEnabled(false);
      aMap.setMyLocationEnabled(false);
      aMap.setOnMarkerClickListener(this);
      aMap.setOnMapClickListener(this);
      aMap.setInfoWindowAdapter(this);
      aMap.setOnCameraChangeListener(this);
      // Recording the starting zoom means the first camera change is compared with a real value
      // and not with the field's 0.
      lastZoom = aMap.getCameraPosition().zoom;
    }
  }

  @Override
  protected void onRightClicked(View v) {
    gotoWeixinSercice(this);
  }

  /**
   * Adds one marker per station. Each marker's view comes from a layout holding a pin image and
   * the station name.
   */
  private void addStationOnMap() {
    if (stations == null || stations.size() == 0) {
      return;
    }
    for (ServiceStation ss : stations) {
      MarkerOptions mo = new MarkerOptions();
      View icon = inflater.inflate(R.layout.car_loc_marker, null);
      TextView plateText = (TextView) icon.findViewById(R.id.plate_number);
      ImageView markerIcon = (ImageView) icon.findViewById(R.id.marker);
      // Stations whose partner flag is "1" get the red pin; all others get the default pin.
      if ("1".equals(ss.getIsPartner())) {
        markerIcon.setImageResource(R.drawable.marker_service_red);
      } else {
        markerIcon.setImageResource(R.drawable.marker_service);
      }
      plateText.setText(ss.getName());
      // The anchor (0.5, 0.6) places the point at the horizontal center, slightly below the middle
      // of the view. The title is the name passed through Utils.ellipsize with 8.
      mo.title(Utils.ellipsize(ss.getName(), 8)).draggable(false).position(new LatLng(ss.getLatitude(), ss.getLongitude())).anchor(0.5f, 0.6f).icon(BitmapDescriptorFactory.fromView(icon));
      Marker marker = aMap.addMarker(mo);
      // Attaching the station lets onMarkerClick and getInfoWindow read it back, and getInfoWindow
      // returns no window for a marker with no attached object.
      marker.setObject(ss);
    }
  }

  /**
   * -1 means the location is still unknown. Both values are checked together before any distance,
   * route or camera use.
   */
  float curlong = -1f, curlat = -1f;

  private void locateInCurrent() {
    if (curlat != -1 && curlong != -1) {
      // Zoom 17 is also the highest zoom centerMap will choose.
      aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(curlat, curlong), 17));
    }
  }

  /**
   * Fits the camera around every station: it centers on the middle of their bounding box and picks
   * a zoom from the box's larger side.
   */
  private void centerMap(List<ServiceStation> stations) {
    if (stations == null || stations.size() == 0) {
      locateInCurrent();
      return;
    }
    float latFrom = 0, latTo = 0, lngFrom = 0, lngTo = 0;
    int max = stations.size();
    for (int i = 0; i < max; i++) {
      ServiceStation loc = stations.get(i);
      // The first station sets both ends of the box. After that an else-if is enough, since a
      // value cannot be below the minimum and above the maximum at once.
      if (i == 0) {
        latTo = latFrom = loc.getLatitude();
        lngTo = lngFrom = loc.getLongitude();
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
    LatLng center = new LatLng((latFrom + latTo)/2, (lngFrom + lngTo)/2);

    double rangeLat = Math.abs(latFrom - latTo);
    double rangeLng = Math.abs(lngFrom - lngTo);
    double range = Math.max(rangeLat, rangeLng);
    // A single station, or stations at one point, give a range of 0. The range is then set to
    // 0.001 to avoid dividing by zero in the zoom formula.
    if (range == 0) {
      range = 0.001;
    }
    // This is log2(360 / range) + 1. For a range of 0.1 degrees: 360 / 0.1 = 3600, log2 is about
    // 11.81, so the zoom is about 12.81. For the 0.001 fallback the result is about 19.46, and the
    // cap below lowers it to 17.
    float zoomLevel = (float) (Math.log(360 / range) / Math.log(2)) + 1;

    if (zoomLevel > 17) {
      zoomLevel = 17;
    }
    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
  }

  /**
   * The order matters. The list is refreshed, aMap.clear removes the previous search's markers so
   * they do not pile up, the new markers are added, and then the camera is fitted.
   */
  private void onSearchDone() {
    adapter.notifyDataSetChanged();
    aMap.clear();
    addStationOnMap();
    centerMap(stations);
  }

  /**
   * A key that is empty after trimming only shows a hint toast and sends no request. The untrimmed
   * key is sent otherwise.
   */
  private void doSearch(String key) {
    if (TextUtils.isEmpty(key.trim())) {
      Toast.makeText(ServiceSearchingActivity.this, R.string.please_search_key, Toast.LENGTH_SHORT).show();
    } else {
      new ApiInvocationTask<String, List<ServiceStation>>(this) {
        @Override
        protected void onPostExecuteInternal(List<ServiceStation> result) {
          stations = result;
          if (result == null || result.isEmpty()) {
            Toast.makeText(ServiceSearchingActivity.this, R.string.empty_search_service, Toast.LENGTH_SHORT).show();
          }
          onSearchDone();
          super.onPostExecuteInternal(result);
        }

        @Override
        protected List<ServiceStation> doInBackgroundInternal(String... params) {
          List<ServiceStation> result = servingStationService.searchStationByKey(params[0]);
          // The keyword results are sorted by the stored current location, just like the nearby
          // search.
          servingStationService.sortByDistanceWithCurrent(result, curlong, curlat);
          return result;
        }

        @Override
        protected void onInvocationFailed(String status, String message) {
          super.onInvocationFailed(status, message);
          Toast.makeText(ServiceSearchingActivity.this, getString(R.string.search_service_error_format, message), Toast.LENGTH_SHORT).show();
        }

      }.execute(key);
    }
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.map_search:
        // The search button shows or hides the map's search bar.
        mapSearchContainer.setVisibility(mapSearchContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        break;
      case R.id.map_search_confirm:
        doSearch(mapSearchEdit.getText().toString());
        // The bar is hidden only when the text is non-empty, so after an empty query it stays open
        // for the user to type.
        if (!TextUtils.isEmpty(mapSearchEdit.getText().toString())) {
          mapSearchContainer.setVisibility(View.GONE);
        }
        break;
      case R.id.list_search_confirm:
        doSearch(listSearchEdit.getText().toString());
        break;
      // start book
      case R.id.book:
        // 登录以后再来
        CheckLoginView.checkLogin(ServiceSearchingActivity.this, new CheckLoginView.OnLoginListener() {

          @Override
          public void loginSuccess() {
            ServiceStation station = (ServiceStation) v.getTag();
            String tele = null;
            if (station.hasTeles()) {
              ServiceStation.Telephone t = (ServiceStation.Telephone) station.getTeles().get(0);
              if (TextUtils.isEmpty(t.getRegionNum())) {
                tele = t.getTeleNum();
              } else {
                // The phone is shown as "region-number" when a region code is present. For
                // example, region "010" and number "12345678" give "010-12345678". Only the first
                // listed telephone is used.
                tele = t.getRegionNum() + "-" + t.getTeleNum();
              }
            }
            Intent intent = new Intent(ServiceSearchingActivity.this, ServiceStationBookActivity.class);
            intent.putExtra("code", station.getCode());
            intent.putExtra("name", station.getName());
            intent.putExtra("phone", tele);
            // 限制已经定位成功才添加距离
            if (curlat != -1 && curlong != -1) {
              // The distance text is sent only when both coordinates are known; otherwise the
              // "unknown distance" string is sent.
              intent.putExtra("distance", getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
            } else {
              intent.putExtra("distance", getString(R.string.unknown_distance));
            }
            startActivity(intent);
          }

          @Override
          public void loginFail(String err_msg) {
          }

          @Override
          public void onBack() {
          }

          @Override
          public void ResetPwdCall() {
          }
        }, false);
        break;
      // Works the same as the book button, except it adds bookType "repair" to the intent.
      case R.id.appointment:
        CheckLoginView.checkLogin(ServiceSearchingActivity.this, new CheckLoginView.OnLoginListener() {
          @Override
          public void loginSuccess() {
            ServiceStation station = (ServiceStation) v.getTag();
            String tele = null;
            if (station.hasTeles()) {
              ServiceStation.Telephone t = (ServiceStation.Telephone) station.getTeles().get(0);
              if (TextUtils.isEmpty(t.getRegionNum())) {
                tele = t.getTeleNum();
              } else {
                tele = t.getRegionNum() + "-" + t.getTeleNum();
              }
            }
            Intent intent = new Intent(ServiceSearchingActivity.this, ServiceStationBookActivity.class);
            intent.putExtra("code", station.getCode());
            intent.putExtra("name", station.getName());
            intent.putExtra("phone", tele);
            intent.putExtra("bookType", "repair");
            // 限制已经定位成功才添加距离
            if (curlat != -1 && curlong != -1) {
              intent.putExtra("distance", getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
            } else {
              intent.putExtra("distance", getString(R.string.unknown_distance));
            }
            startActivity(intent);
          }

          @Override
          public void loginFail(String err_msg) {
          }

          @Override
          public void onBack() {
          }

          @Override
          public void ResetPwdCall() {
          }
        }, false);
        break;
      case R.id.navigation:
        // This route screen needs a starting point, so without a location fix it stops after a
        // toast.
        if (curlat == -1 || curlong == -1) {
          Toast.makeText(this, "手机定位不到您的位置,无法导航", Toast.LENGTH_LONG).show();
          return;
        }
        ServiceStation navStation = (ServiceStation) v.getTag();
        Intent it = new Intent(this, ServiceNaviActivity.class);
        it.putExtra("lat", navStation.getLatitude());
        it.putExtra("lon", navStation.getLongitude());
        it.putExtra("currentLat", curlat);
        it.putExtra("currentLon", curlong);
        startActivity(it);
        break;
      case R.id.call:
        // Asks for confirmation before dialing, and the dialog message shows the number in bold
        // light blue.
        CustomerDialogBuilder b = new CustomerDialogBuilder(this);
        ServiceStation station = (ServiceStation) v.getTag();
        String tele = null;
        if (station.hasTeles()) {
          ServiceStation.Telephone t = (ServiceStation.Telephone) station.getTeles().get(0);
          if (TextUtils.isEmpty(t.getRegionNum())) {
            tele = t.getTeleNum();
          } else {
            tele = t.getRegionNum() + "-" + t.getTeleNum();
          }
        }
        final String phone = tele;
        String content = getString(R.string.confirm_call_format, tele);
        // The span starts where the number appears in the formatted message and covers its length.
        int start = content.indexOf(phone);
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        ssb.setSpan(new BoldTextSpan(), start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setMessage(ssb).setRightButton(R.string.cancel, null).setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // When requestLackedPermissions returns true, no call is placed and this handler
            // returns.
            if (PermissionUtils.requestLackedPermissions(ServiceSearchingActivity.this, Manifest.permission.CALL_PHONE)) {
                return;
            }
            Intent call = new Intent(Intent.ACTION_CALL);
            // Hyphens are removed before building the tel: URI, so "010-12345678" becomes
            // "tel:01012345678".
            call.setData(Uri.parse("tel:" + phone.replace("-", "")));
            startActivity(call);
          }
        }).show();
        break;
      // Unlike the navigation button, this one still opens a route without a location fix. It
      // passes null starting coordinates to OpenLocalMapUtils.
      case R.id.tv_navigation:
        Double currentLat = null;
        Double currentLon = null;
        if (curlat != -1 && curlong != -1) {
          currentLat = (double) curlat;
          currentLon = (double) curlong;
        }
        navStation = (ServiceStation) v.getTag();
        OpenLocalMapUtils.openLocalMapRoute(this, currentLat, currentLon, (double) navStation.getLatitude(), (double) navStation.getLongitude(), null, navStation.getName());
        break;
      case R.id.tv_call_tel:
        b = new CustomerDialogBuilder(this);
        station = (ServiceStation) v.getTag();
        // getStationTel keeps only the digit-and-hyphen part of the number. A station with no
        // telephones gives null, and the toast below handles that.
        final String phone2 = getStationTel(station);
        if (TextUtils.isEmpty(phone2)) {
          Toast.makeText(this, "无号码", Toast.LENGTH_SHORT).show();
          return;
        }
        content = getString(R.string.confirm_call_format, phone2);
        start = content.indexOf(phone2);
        ssb = new SpannableStringBuilder(content);
        ssb.setSpan(new BoldTextSpan(), start, start + phone2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), start, start + phone2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setMessage(ssb).setRightButton(R.string.cancel, null).setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (PermissionUtils.requestLackedPermissions(ServiceSearchingActivity.this, Manifest.permission.CALL_PHONE)) {
                return;
            }
            Intent call = new Intent(Intent.ACTION_CALL);
            call.setData(Uri.parse("tel:" + phone2.replace("-", "")));
            startActivity(call);
          }
        }).show();
        break;
      case R.id.tv_wbyy:
        navStation = (ServiceStation) v.getTag();
        // The maintenance web page opens only for stations whose flag is "1". The intent goes
        // through LoginActivity.openLoginAfter, which receives the web intent to open.
        if ("1".equals(navStation.getIsWbxf())) {
          LoginActivity.openLoginAfter(ServiceSearchingActivity.this, CordovaWebActivity.getStartIntent(this, Const.getBookMaintenanceWithServiceId(navStation.getServiceId())));
        } else {
          Toast.makeText(ServiceSearchingActivity.this, "未开通维保先锋服务", Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  /**
   * Builds the same "region-number" string as the other handlers. It then returns the first run of
   * digits and hyphens in it, or null when the station has no telephones.
   */
  private String getStationTel(ServiceStation station) {
    String tele = null;
    if (station.hasTeles()) {
      ServiceStation.Telephone t = (ServiceStation.Telephone) station.getTeles().get(0);
      if (TextUtils.isEmpty(t.getRegionNum())) {
        tele = t.getTeleNum();
      } else {
        tele = t.getRegionNum() + "-" + t.getTeleNum();
      }
    } else {
      return tele;
    }

    // Example: region "010" and number "12345678 ext" make "010-12345678 ext", and the first match
    // is "010-12345678". If nothing matches, the full string is returned.
    String patternStr = "[\\d-]+";
    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(tele);

    String phone;
    if (matcher.find()) {
      phone = matcher.group();
    } else {
      phone = tele;
    }

    return phone;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
  }

  /**
   * Only zoom changes count; a pan at the same zoom fails the EPSILON check and leaves lastZoom
   * unchanged.
   */
  @Override
  public void onCameraChangeFinish(CameraPosition cameraPosition) {
    if (isZoomLevelChanged()) {
      float zoom = cameraPosition.zoom;
      if (zoom > lastZoom) {
        showServingStations();
      }
      lastZoom = zoom;
    }
  }

  /**
   * Tapping empty map closes every open info window among the markers currently on screen.
   */
  @Override
  public void onMapClick(LatLng latLng) {
    @SuppressWarnings("deprecation")
    List<Marker> markers = aMap.getMapScreenMarkers();
    if (markers != null) {
      for (Marker marker : markers) {
        if (marker.isInfoWindowShown()) {
          marker.hideInfoWindow();
        }
      }
    }
  }

  TextWatcher listWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // The equality check stops an endless loop. Without it, setText on the other box would fire
      // that box's watcher, which would set this box again, and so on.
      if (!mapSearchEdit.getText().toString().equals(s.toString())) {
        mapSearchEdit.setText(s.toString());
      }
    }
  };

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

  /**
   * Keeps the row views found by inflateHolder in the convertView tag, so a reused row does not
   * look them up again.
   */
  public class StationHolder {

    public TextView count;
    public TextView name;
    public TextView distance;
    public TextView address;
    public TextView phone;
    public TextView book;
    public TextView appointment;
    public TextView scope;

    public RatingBar ratingBar;
    public TextView navigation;
    public TextView call;

    public View provinceLine;
    public View cityLine;
    public View areaLine;
    public View coreLine;
    public View hierarchyLine;
    public View scopeLine;

    public TextView province;
    public TextView city;
    public TextView area;
    public TextView core;
    public TextView level;
  }

  /**
   * Holds the views of one info window. A single instance is reused for every window that
   * getInfoWindow builds.
   */
  public class StationWindowHolder {
    TextView tvName;
    FlexboxLayout flexScope;

    TextView tvAddress;
    TextView tvDistance;

    TextView tvNavigation;
    TextView tvCallTel;
    TextView tvWbyy;
    
    LinearLayout llTitle;
  }

  /**
   * flexAddTextView writes to this shared holder's flexScope, so it only works right after
   * getInfoWindow has filled the holder.
   */
  StationWindowHolder windowHolder = new StationWindowHolder();

  public class ServiceSearchingAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // A null list counts as empty, so the ListView can be attached before any search returns.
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
      if (convertView == null) {
        h = new StationHolder();
        convertView = LayoutInflater.from(ServiceSearchingActivity.this).inflate(R.layout.item_service_station, parent, false);
        inflateHolder(h, convertView);
        convertView.setTag(h);
      } else {
        h = (StationHolder) convertView.getTag();
      }
      // The row number shown is position + 1, so the first station appears as 1.
      ServiceStation station = (ServiceStation) getItem(position);

      h.count.setText(getString(R.string.position_with_comma_format, position + 1));
      h.name.setText(station.getName());
      if (curlat != -1 && curlong != -1) {
        h.distance.setText(getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
      } else {
        h.distance.setText(R.string.unknown_distance);
      }
      h.address.setText(station.getAddress());
      // The "none" string is the default when there is no telephone. The checks below compare
      // against it to disable booking and calling.
      String tele = getString(R.string.none);
      if (station.hasTeles()) {
        ServiceStation.Telephone t = (ServiceStation.Telephone) station.getTeles().get(0);
        if (TextUtils.isEmpty(t.getRegionNum())) {
          tele = t.getTeleNum();
        } else {
          tele = t.getRegionNum() + "-" + t.getTeleNum();
        }
      }
      h.phone.setText(tele);

      h.book.setTag(station);

      h.book.setOnClickListener(ServiceSearchingActivity.this);
      // Booking and calling are disabled for rows whose phone text is empty or equals the "none"
      // placeholder.
      h.book.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));
      h.ratingBar.setRating(ratingStr2Float(station.getLevel()));

      h.call.setTag(station);
      h.call.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));
      h.call.setOnClickListener(ServiceSearchingActivity.this);

      // 设置省份、城市、区的显示内容
      h.province.setText(station.getProvince());
      h.city.setText(station.getCity());
      h.area.setText(station.getArea());
      h.scope.setText(station.getScope());
      // The core value "y" is shown as yes; any other value is shown as no.
      h.core.setText(station.getCore().equals("y") ? "是" : "否");
      return convertView;
    }

  }

  /**
   * Looks up each child view of a station row once and stores it in the holder.
   */
  private void inflateHolder(StationHolder h, View view) {
    h.count = (TextView) view.findViewById(R.id.count);
    h.name = (TextView) view.findViewById(R.id.name);
    h.distance = (TextView) view.findViewById(R.id.distance);
    h.address = (TextView) view.findViewById(R.id.address_text);
    h.phone = (TextView) view.findViewById(R.id.tell_text);
    h.book = (TextView) view.findViewById(R.id.book);
    h.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

    h.appointment = (TextView) view.findViewById(R.id.appointment);

    h.navigation = (TextView) view.findViewById(R.id.navigation);
    h.call = (TextView) view.findViewById(R.id.call);
    h.scope = (TextView) view.findViewById(R.id.scope_text);

    h.provinceLine = (View) view.findViewById(R.id.province_line);
    h.cityLine = (View) view.findViewById(R.id.city_line);
    h.areaLine = (View) view.findViewById(R.id.city_area_line);
    h.coreLine = (View) view.findViewById(R.id.core_line);
    h.hierarchyLine = (View) view.findViewById(R.id.hierarchy_line);
    h.scopeLine = (View) view.findViewById(R.id.scope_line);

    h.province = (TextView) view.findViewById(R.id.province);
    h.city = (TextView) view.findViewById(R.id.city);
    h.area = (TextView) view.findViewById(R.id.city_area);
    h.core = (TextView) view.findViewById(R.id.core_text);
    h.level = (TextView) view.findViewById(R.id.hierarchy_text);
  }
  
  private void inflateWindowHolder(final StationWindowHolder h, View view) {
    h.tvName = (TextView) view.findViewById(R.id.tv_name);
    h.flexScope = (FlexboxLayout) view.findViewById(R.id.flex_scope);

    h.tvAddress = (TextView) view.findViewById(R.id.tv_address);
    h.tvDistance = (TextView) view.findViewById(R.id.tv_distance);

    h.tvNavigation = (TextView) view.findViewById(R.id.tv_navigation);
    h.tvCallTel = (TextView) view.findViewById(R.id.tv_call_tel);
    h.tvWbyy = (TextView) view.findViewById(R.id.tv_wbyy);
    
    h.llTitle = (LinearLayout) view.findViewById(R.id.ll_title);
  }

  @Override
  public View getInfoContents(Marker arg0) {
    return null;
  }

  @Override
  public View getInfoWindow(Marker marker) {
    final View view;
    // Only markers added in addStationOnMap carry a station, and any other marker gets no window.
    ServiceStation station = (ServiceStation) marker.getObject();
    if (station != null) {
      // A new view is inflated on every call, but its children are stored in the shared
      // windowHolder.
      view = LayoutInflater.from(this).inflate(R.layout.layout_service_station_window, contentSwitcher, false);
      inflateWindowHolder(windowHolder, view);

      windowHolder.tvName.setText(station.getName());

      // The scope tags are cleared first so the new tags are the only ones in the container.
      windowHolder.flexScope.removeAllViews();

      // Left margins, in dp: the first scope tag gets 0 and each later one 2. The first badge
      // after the scope list gets 10, and a badge after another badge gets 2. For example, scopes
      // "A,B" with both flags set give margins 0, 2, 10, 2.
      int scopeMarginLeftDp = 0;
      if (!TextUtils.isEmpty(station.getScope())) {
        String[] ss = station.getScope().split(",");
        for (String s : ss) {
          flexAddTextView(s, R.drawable.shape_bg_service_scope, getResources().getColor(R.color.bluebg), scopeMarginLeftDp);
          scopeMarginLeftDp = 2;
        }
        scopeMarginLeftDp = 10;
      }

      if ("1".equals(station.getIsPartner())) {
        flexAddTextView("授权服务商", R.drawable.shape_bg_service_tag, Color.WHITE, scopeMarginLeftDp);
        scopeMarginLeftDp = 2;
      }

      if ("1".equals(station.getIsWbxf())) {
        flexAddTextView("维保先锋", R.drawable.shape_bg_service_tag, Color.WHITE, scopeMarginLeftDp);
        // The maintenance button text is darker when the station offers that service and lighter
        // when it does not.
        windowHolder.tvWbyy.setTextColor(Color.parseColor("#666666"));
      } else {
        windowHolder.tvWbyy.setTextColor(Color.parseColor("#999999"));
      }

      windowHolder.tvAddress.setText(station.getAddress());
      if (curlat != -1 && curlong != -1) {
        // This text is the raw getDistance value followed by " km", not the formatted string the
        // list uses.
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
      
      // Once the title row has been laid out, the name is sized to that row's inner width
      // (measured width minus left and right padding). The listener then removes itself so the
      // sizing runs only once.
      windowHolder.llTitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			int remainWidth = windowHolder.llTitle.getMeasuredWidth() - windowHolder.llTitle.getPaddingLeft() - windowHolder.llTitle.getPaddingRight();
			windowHolder.tvName.setWidth(remainWidth);
			windowHolder.llTitle.removeOnLayoutChangeListener(this);
		}
	});
    } else {
      view = null;
    }
    return view;
  }

  /**
   * Adds one rounded label to the current info window's tag container. Margins and padding are
   * given in dp and converted to pixels.
   */
  private void flexAddTextView(String text, int bgResId, int textColor, int scopeMarginLeftDp) {
    TextView tvScope = new TextView(this);
    // One dp is turned into pixels and cut to an int, and the other sizes are multiples of it. At
    // a density of 1.5, 1dp becomes 1px, so the 3dp padding is 3px instead of 4.5px.
    int pxOfDp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    int pxOfDp2 = pxOfDp1 * 2;
    int pxOfDp3 = pxOfDp1 * 3;

    FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
    // Only the left margin changes per label; top and bottom are 1dp and right is 0.
    layoutParams.setMargins(scopeMarginLeftDp * pxOfDp1, pxOfDp1, 0, pxOfDp1);
    tvScope.setLayoutParams(layoutParams);

    tvScope.setPadding(pxOfDp3, pxOfDp2, pxOfDp3, pxOfDp2);
    tvScope.setBackgroundResource(bgResId);
    tvScope.setTextColor(textColor);

    tvScope.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
    tvScope.setText(text);

    windowHolder.flexScope.addView(tvScope);
  }

  /**
   * Converts a rating string to a float for the RatingBar. Empty or unparseable text gives 0.
   */
  private float ratingStr2Float(String rating) {
    float result = 0;
    if (!TextUtils.isEmpty(rating)) {
      try {
        result = Float.valueOf(rating);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  @Override
  public boolean onMarkerClick(final Marker marker) {
    // Only station markers open an info window, and any other marker has its window hidden.
    if (marker.getObject() != null) {
      marker.showInfoWindow();
    } else {
      marker.hideInfoWindow();
    }
    return false;
  }

  /**
   * Location updates go to the map's listener only after activate has stored one, and null
   * locations are dropped.
   */
  @Override
  public void onLocationChanged(AMapLocation aMapLocation) {
    if (locationChangedListener != null && aMapLocation != null) {
      locationChangedListener.onLocationChanged(aMapLocation);
    }
  }

  @Override
  public void onLocationChanged(Location location) {
  }

  @Override
  public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
    // The listener is kept so onLocationChanged can forward each update to the map.
    this.locationChangedListener = onLocationChangedListener;
    if (locationManagerProxy == null) {
      locationManagerProxy = LocationManagerProxy.getInstance(this);
    }
    // 网络定位，距离间隔10米
    locationManagerProxy.requestLocationData("lbs", -1, 10, this);
  }

  @Override
  public void deactivate() {
  }

  /**
   * Compares the camera's current zoom with lastZoom using the EPSILON tolerance.
   */
  private boolean isZoomLevelChanged() {
    float current = aMap.getCameraPosition().zoom;
    return Math.abs(current - lastZoom) > EPSILON;
  }

  private void showServingStations() {
  }

  private void groupTooCloseMarkers() {
    boolean done;
    boolean markersChanged = false;
    HashMap<Marker, Integer> numGrouped = new HashMap<Marker, Integer>();
    float scale = aMap.getScalePerPixel();
    @SuppressWarnings("deprecation")
    List<Marker> markers = aMap.getMapScreenMarkers();
    do {
      done = true;
      int numMarkers = markers.size();
      outerloop: for (int i = 0; i < numMarkers - 1; ++i) {
        Marker m1 = markers.get(i);
        for (int j = i + 1; j < numMarkers; ++j) {
          Marker m2 = markers.get(j);
          float dist = AMapUtils.calculateLineDistance(m1.getPosition(), m2.getPosition());
          if (dist / scale <= MARKER_TOO_CLOSE_THRESHOLD) {
            Integer m1Grouped = numGrouped.get(m1);
            Integer m2Grouped = numGrouped.get(m2);
            if (m1Grouped == null) {
              m1Grouped = 1;
              numGrouped.put(m1, m1Grouped);
            }
            if (m2Grouped == null) {
              m2Grouped = 1;
              numGrouped.put(m2, m2Grouped);
            }
            int grouped = (m1Grouped + m2Grouped);
            numGrouped.put(m1, grouped);
            numGrouped.put(m2, 0);
            markersChanged = true;
            markers.remove(j);
            done = false;
            break outerloop;
          }
        }
      }
    } while (!done);
    if (markersChanged) {
      Iterator<Marker> iter = numGrouped.keySet().iterator();
      while (iter.hasNext()) {
        Marker marker = iter.next();
        int g = numGrouped.get(marker);
        if (g == 0) {
          marker.remove();
        }
      }
    }
    lastZoom = aMap.getCameraPosition().zoom;
  }

}
