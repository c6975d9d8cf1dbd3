/*
 * Shows the signed-in user's vehicles as markers on a Baidu map inside a tab, and also hosts map
 * screenshot sharing, the user's own position and shortcut buttons. When the tab becomes visible,
 * checkAndShowCarLocations either prompts for login or runs FetchCarLocationTask. That task reads
 * a list kept in cachedCarFullList under a lock, then centerMap and showCarMarkers plot it, with
 * addCarLocationMarker choosing each icon. Tapping a marker opens a CarActionFragment and starts a
 * one-second Timer whose Handler refetches that one car with FetchOneCarLocationTask. Car
 * coordinates are treated as GPS and pass through the shared converter before they are drawn,
 * while the device's own fixes arrive already in bd09ll.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map tab fragment that owns the map, the marker list and the location client, and listens for
 * taps, map loading and snapshots on the map. The map object only exists after onResume has pulled
 * it from the child map fragment.
 */
public class WorriesFreeFragment extends TabFragment implements View.OnClickListener,
        Main3Activity.OnLogoutListener,
        BaiduMap.OnMapLoadedCallback, BaiduMap.OnMarkerClickListener, BaiduMap.SnapshotReadyCallback,
        BaiduMap.OnMapClickListener {
    /**
     * Static, so it outlives this instance; it keeps the login prompt from being shown twice until
     * the tab is hidden or a user is found.
     */
    private static boolean CheckLoginshow = false;
    private static boolean isLogin = false;  // 判断是否登录
    /**
     * Checked by the refresh Handler before each single-car refetch.
     */
    private static boolean canUpdata = true;
    private static boolean isBtnShowing = true;
    /**
     * Static, so the first-load work in onMapLoaded runs once per process, not once per fragment.
     */
    private static boolean firstLayout = true;
    /**
     * Request codes for startActivityForResult; an OK result for either one drops the cached car
     * list.
     */
    private static final int OPEN_CAR_DETAIL_ACTIVITY = 555;
    private static final int OPEN_BIND_MANAGE_ACTIVITY = 556;

    private static final long CACHE_EXPIRE_TIME = 1000 * 10;
    private static final long CACHE_EXPIRE_TIME_ONE = 1000 * 1;
    private static final float EPSILON = 1e-05F;
    /**
     * Ten minutes in milliseconds: a moving car whose last update is older than this is no longer
     * drawn green.
     */
    private static final int KEEP_ONLINE_TIME = 10 * 60 * 1000;
    private static final int MARKER_TOO_CLOSE_THRESHOLD = 50;

    private static final String TAG = WorriesFreeFragment.class.getName();
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private static final String sNormalFragmentTag = "map_fragment";
    /**
     * Counts Handler ticks between single-car refreshes; it is not reset by stopSchedual, so the
     * count carries over when the timer restarts.
     */
    private int index = 0;
    /**
     * Markers currently on the map, in insertion order, so clearCarMarkers can remove them.
     */
    private List<Marker> allMarkers = new ArrayList<Marker>();
    /**
     * Static device id and marker of the car last tapped; the periodic refresh fetches mdevId and
     * moves actMarker.
     */
    private static String mdevId;
    private static Marker actMarker;

    // Ui fields
    private LinearLayout llSearch;
    private LinearLayout llFunction;
    private LinearLayout llScale;
    private TextView tvNavigation;
    private EditText editSearch;
    private ImageView ivChangeMode;

    private ImageView ivNotificationDot;

    // Data fields
    private AccountService accountService;
    private NotificationService notificationService;
    private SharingService sharingService;

    private CarManageService carManageService;
    private CarLocationService carLocationService;

    private List<CarLocation> allLocations;
    private float zoomLevel;
    private ArrayList<LatLng> allLocationLatLngs;
    /**
     * Shared GPS-to-Baidu converter, set up in initMapFragment; each use calls coord and then
     * convert in sequence.
     */
    private CoordinateConverter converter;
    private LocationService locationService;

    private LocationClient mLocationClient;
    private MyLocationListener myLocationListener;
    private LatLng center;
    private DisplayMetrics dm;
    /**
     * Zoom of the last whole-fleet centering, written only when centerMap is called with
     * isAllCarZoom true.
     */
    private float allCarZoom;
    /**
     * True after a search zoomed the map; onGoBackClick consumes it once.
     */
    private boolean isScaled;
    /**
     * Set when the login dialog moves on to password reset, so its back callback does not finish
     * the activity.
     */
    private boolean isgotoActivity = false;
    /**
     * Created once on the first startSchedual call and kept; it receives the Timer's messages on
     * the thread that created it.
     */
    private Handler handler;
    /**
     * Non-null only while the one-second timer runs; stopSchedual cancels it and sets it back to
     * null.
     */
    private Timer schedule;

    private float lastZoom = 0.0f;

    /**
     * Set in initMapFragment and again in onResume once the map object exists.
     */
    private boolean mapLoaded = false;
    /**
     * Asks the next checkAndShowCarLocations call to reload markers; launching another screen
     * clears it.
     */
    private boolean pendingShowingCar = false;
    /**
     * Monitor for FetchCarLocationTask's background step, so two tasks cannot both rebuild
     * cachedCarFullList.
     */
    private Object lockedObject = new Object();
    /**
     * Bottom dialog for the tapped car; a non-null getDialog() is taken to mean it is still open.
     */
    private CarActionFragment popActionView = null;
    /**
     * Last list fetched from the server; null forces the next FetchCarLocationTask to refetch.
     * Logout, hiding the tab and OK results from child activities all reset it.
     */
    private List<CarLocation> cachedCarFullList;

    /*
     * 分享
     * */
    private String shareUrl;
    /**
     * Target platform for share(); onActivityResult switches it from the picker's share_type.
     */
    private SHARE_MEDIA shareMedia = SHARE_MEDIA.WEIXIN;

    /**
     * Set just before a snapshot share, so the next time the tab becomes visible it skips the
     * marker reload once.
     */
    private boolean isBackFromShare;


    /*
     *
     * baidu地图需要的组件
     * */
    private BaiduMap mMapView;
    private TextureMapView MapView;
    private SupportMapFragment mMapFragment;
    private FragmentManager mFragmentManager;

    public static WorriesFreeFragment newInstance() {
        WorriesFreeFragment fragment = new WorriesFreeFragment();
        return fragment;
    }

    /**
     * Looks up the application-level services this fragment uses; all later data calls go through
     * these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);

        carManageService = AndroidApplication.getApplication().getService(CarManageService.class);
        carLocationService = AndroidApplication.getApplication().getService(CarLocationService.class);
        locationService = AndroidApplication.getApplication().getService(LocationService.class);
        sharingService = AndroidApplication.getApplication().getService(SharingService.class);
    }

    /**
     * Inflates the layout, attaches the map fragment and starts the location client; the map
     * object itself comes later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getAndInitView(inflater, container, R.layout.fragment_worry_free);
        initMapFragment();
        startLLocation();
        return view;
    }

    /**
     * Binds views from mRootView and routes every button through onClick.
     */
    @Override
    protected void initView() {
        llSearch = mRootView.findViewById(R.id.ll_search);
        llFunction = mRootView.findViewById(R.id.ll_function);
        tvNavigation = mRootView.findViewById(R.id.tv_navigation);
        tvNavigation.setOnClickListener(this);
        editSearch = mRootView.findViewById(R.id.edit_search);
        ivChangeMode = mRootView.findViewById(R.id.iv_change_mode);
        ivChangeMode.setOnClickListener(this);
        ivNotificationDot = mRootView.findViewById(R.id.iv_notification_dot);

        ViewUtil.setClickListenerById(mRootView, this, R.id.btn_search, R.id.fl_notification,
                R.id.iv_bind_manage, R.id.iv_book_maintain, R.id.iv_around, R.id.iv_servis_weixin, R.id.iv_locate);
    }

    /**
     * Called when the tab is shown or hidden, not on every activity resume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back from a share keeps the markers as they were instead of reloading them.
        if (!hidden) {
            if (isBackFromShare) {
                isBackFromShare = false;
            } else {
                checkAndShowCarLocations();
                checkUnReadMsg();
            }
        } else {
            // Hiding the tab stops single-car polling and removes any login prompt so it can be
            // shown again later.
            stopSchedual();
            if (CheckLoginView.ifIsShow()) {
                CheckLoginView.dissmiss();
            }
            CheckLoginshow = false;
            // Dropping the cache while the tab is hidden makes the next show fetch fresh
            // positions; a load already in flight is left alone.
            if (mapLoaded && !loadingCarLocation) {
                cachedCarFullList = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSchedual();
    }

    /**
     * Detaches and stops the location client before the view goes away; clearing Locationstart
     * lets the locate button start it again.
     */
    @Override
    public void onDestroyView() {
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(myLocationListener);
            mLocationClient.stop();
            Locationstart = false;
        }
        super.onDestroyView();
    }

    /**
     * Shows the red dot when any message type has an unread count above zero for the current
     * account number.
     */
    private void checkUnReadMsg() {
        String account = accountService.getAccountNumSmartly();
        if (notificationService.getUnReadCount(account, MessageInfoType.getAllMsgType()) > 0) {
            ivNotificationDot.setVisibility(View.VISIBLE);
        } else {
            ivNotificationDot.setVisibility(View.GONE);
        }
    }

    /**
     * Decides, from login state and flags, whether to prompt, reload markers or only arm
     * pendingShowingCar.
     */
    private void checkAndShowCarLocations() {
        com.prisavel.app.car.entity.Account account = accountService.currentUser();
        if (account == null) {
            if (!CheckLoginshow) {
                isgotoActivity = false;
                // The listener's callbacks run when the user leaves the dialog, logs in, fails or
                // resets a password.
                CheckLoginView.checkLogin(getActivity(), new CheckLoginView.OnLoginListener() {
                    @Override
                    public void onBack() {
                        // Backing out of the login prompt closes the host activity, unless the
                        // user went to reset the password.
                        if (!isgotoActivity) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void loginSuccess() {
                        // Setting isLogin makes the next FetchCarLocationTask run getBindCar once;
                        // the recursive call then takes the logged-in branch.
                        pendingShowingCar = true;
                        isLogin = true;
                        checkAndShowCarLocations();
                    }

                    @Override
                    public void loginFail(String err_msg) {
                        Toast.makeText(getContext(), err_msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void ResetPwdCall() {
                        isgotoActivity = true;
                    }
                });
                CheckLoginshow = true;
            }
        } else {
            // With an account present, markers load only when the map is ready and a load was
            // requested; otherwise the request is stored.
            CheckLoginshow = false;
            if (mapLoaded && pendingShowingCar) {
                // If a car's action dialog is still open, the markers stay as they are and only
                // the single-car timer restarts.
                if (popActionView != null && popActionView.getDialog() != null) {
                    startSchedual();
                } else {
                    // A load already running keeps its cache; otherwise the list is dropped so
                    // showCarLocations refetches.
                    if (!loadingCarLocation) {
                        cachedCarFullList = null;
                    }
                    showCarLocations();
                    startSchedual();
                }
            } else {
                // Arms the flag so a later call, for example after the map is ready, performs the
                // load.
                pendingShowingCar = true;
            }
        }
    }

    @Override
    protected void loadData() {
    }

    /**
     * Drops the cache and, when the map exists and the fragment is attached, removes every car
     * marker.
     */
    @Override
    public void onLogout() {
        cachedCarFullList = null;

        if (isAdded() && mapLoaded) {
            clearCarMarkers();
        }
    }

    /**
     * Returns whether a back press was used to leave the search zoom, clearing the flag at the
     * same time.
     */
    public boolean onGoBackClick() {
        // If isScaled is true, the assignment yields false, false || true gives true, and the flag
        // is now false; if it was false, the result is false.
        return isScaled ? (isScaled = false) || true : false;
    }

    /*
     * 地图截屏，并加到友盟分享里去
     * */
    @Override
    public void onSnapshotReady(final Bitmap bitmap) {
        // Stores the snapshot locally, uploads it in the background, then shares the URL the
        // server returns.
        FileUtil.saveMapScreenShot(getContext(), bitmap);
        Toast.makeText(getContext(), "正在跳转。。。", Toast.LENGTH_SHORT).show();

        final Bitmap screenShot = bitmap;
        new ApiInvocationTask<Bitmap, JsonNode>(getActivity()) {
            @Override
            protected JsonNode doInBackgroundInternal(Bitmap... bitmaps) {
                SharingService sharingService = AndroidApplication.getApplication()
                        .getService(SharingService.class);
                JsonNode jsonNode = sharingService.uploadScreenShot(screenShot);
                return jsonNode;
            }

            @Override
            protected void onPostExecuteInternal(JsonNode jsonNode) {
                super.onPostExecuteInternal(jsonNode);
                shareUrl = JsonGetUtils.getAsString(jsonNode, "CImgUrl", "");
                if (!TextUtils.isEmpty(shareUrl)) {
                    // Adds isEnen=true with '?' or '&' depending on whether the URL already has a
                    // query: a URL ending in a.png gets ?isEnen=true, one already holding ?id=1
                    // gets &isEnen=true. share() runs whether or not a URL came back.
                    shareUrl += (shareUrl.contains("?") ? "&isEnen=" : "?isEnen=") + true;
                }
                share();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                Log.e("shareError", "status:" + status + "------message:" + message);
            }
        }.execute();

    }

    /**
     * Shares shareUrl as a web link titled with the app name, with the logo as thumbnail, to the
     * platform in shareMedia; each outcome shows a toast.
     */
    private void share() {
        UMImage umImage = new UMImage(getContext(), R.drawable.logo);
        UMWeb umWeb = new UMWeb(shareUrl);
        umWeb.setTitle(getString(R.string.app_name));
        umWeb.setThumb(umImage);
        umWeb.setDescription("位置分享");

        new ShareAction(getActivity()).setPlatform(shareMedia)
                .withMedia(umWeb).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Toast.makeText(getContext(), "分享成功啦", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Toast.makeText(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Toast.makeText(getContext(), "分享取消了", Toast.LENGTH_SHORT).show();

            }
        }).share();
    }

    /**
     * Removes each marker from the map and from the list through the iterator, which allows
     * removal while looping.
     */
    private void clearCarMarkers() {
        for (Iterator<Marker> it = allMarkers.iterator(); it.hasNext(); ) {
            Marker marker = it.next();
            marker.remove();
            it.remove();
        }
    }

    /**
     * Does nothing when there is no location list. Otherwise it adds one marker per car, then fits
     * the view to all plotted points. Callers clear the old overlays first.
     */
    private void showCarMarkers() {
        if (allLocations == null || allLocations.size() == 0) {
            return;
        }

        MarkerOptions options;
        List<OverlayOptions> options1 = new ArrayList<>();
        // The list is refilled inside addCarLocationMarker with converted coordinates, so it must
        // be empty before the loop.
        if (allLocationLatLngs == null) {
            allLocationLatLngs = new ArrayList<>();
        } else {
            allLocationLatLngs.clear();
        }
        allMarkers.clear();
        for (CarLocation l : allLocations) {
            // A position of exactly 0,0 is taken to mean the car has no fix; it gets no marker and
            // no bounds point.
            if (l.getLatitude() == 0 && l.getLongitude() == 0) {
                continue;
            }
            LatLng latLng = new LatLng(l.getLatitude(), l.getLongitude());
            options = addCarLocationMarker(l);
            Marker marker = (Marker) mMapView.addOverlay(options);
            allMarkers.add(marker);
            Bundle bundle = new Bundle();
            bundle.putSerializable("CarLocation", l);
            // The CarLocation is stored on the marker so onMarkerClick can read it back under the
            // same key.
            marker.setExtraInfo(bundle);
        }
        // Fits all converted car positions into view; onMapClick calls the same code to zoom back
        // out.
        setBounds(allLocationLatLngs, 0);
    }

    /*
     * 设置地图的范围
     * */
    private void setBounds(ArrayList<LatLng> mLatLngs, int paddingBottom) {
        // Keeps 120 px around the left, top and right of the fitted box; the bottom uses the
        // caller's value. The view padding is then reset to zero.
        int padding = 120;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mLatLngs);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build(),
                padding, padding, padding, paddingBottom);
        mMapView.setMapStatus(mapStatusUpdate);
        mMapView.setViewPadding(0, 0, 0, 0);
    }

    // 渲染点的集合
    private void addMarker(ArrayList<OverlayOptions> allMarkes) {
        // 添加标记物到地图中
        mMapView.addOverlays(allMarkes);
    }

    private boolean loadingCarLocation = false;
    private boolean canloading = true;

    /**
     * The first call starts a fetch and sets the flag. A call made while a fetch is running starts
     * nothing and clears the flag, so the call after that can fetch again.
     */
    private void showCarLocations() {
        if (!loadingCarLocation) {
            loadingCarLocation = true;
            clearCarMarkers();
            new FetchCarLocationTask().execute();
        } else {
            loadingCarLocation = false;
        }
    }


    // 每秒触发一次，每10次刷新一次选中车辆的位置

    public void startSchedual() {
        // The Handler is built only once. Its ticks count toward a refetch only while updates are
        // allowed, a car dialog is open and a device id is set.
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 123) {
                        if (canUpdata && popActionView != null && popActionView.getDialog() != null && mdevId != null) {
                            // With index starting at 0, ticks 1–10 raise it to 10, tick 11 fetches
                            // and resets it to 0, and the following ++ makes it 1. Later fetches
                            // then come every 10 ticks, at 21, 31 and so on.
                            if (index == 10) {
                                // Runs the single-car fetch without its loading view, so the
                                // periodic refresh does not block the screen.
                                new FetchOneCarLocationTask().disableLoadingView(false).execute(mdevId);
                                index = 0;
                            }
                            index++;
                        }
                    }
                }
            };
        }
        // A second start while the timer runs is ignored. The Timer thread only posts message 123
        // each second after a one-second delay; the work runs in the Handler.
        if (schedule == null) {
            schedule = new Timer();
            schedule.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 123;
                    handler.sendMessage(msg);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Cancels the timer. The Handler and index are kept, so a restart resumes the same count.
     */
    private void stopSchedual() {
        if (schedule != null) {
            schedule.cancel();
            schedule = null;
        }
    }

    /**
     * Inflates a marker view with the plate text. It appends the converted point to
     * allLocationLatLngs as a side effect, picks an icon, and returns options at z-index 9.
     */
    private MarkerOptions addCarLocationMarker(CarLocation loc) {
        Date now = Calendar.getInstance().getTime();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View m = inflater.inflate(R.layout.car_loc_marker, null);
        ImageView markerImage = (ImageView) m.findViewById(R.id.marker);
        TextView plateText = (TextView) m.findViewById(R.id.plate_number);

        plateText.setText(loc.getPlateNumber());
        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        // Server coordinates are GPS; they must be converted before drawing, or the marker would
        // sit offset from the Baidu base map.
        converter.coord(ll);
        // GPS坐标转换为百度坐标
        ll = converter.convert();
        allLocationLatLngs.add(ll);

        // carType stays empty when no user is signed in; Device.isShip then chooses between ship
        // and car icons.
        String carType = "";
        Account account = accountService.currentUser();
        if (account != null) {
            carType = account.getCarType(loc.getDeviceId());
        }

        // Unread failure or maintenance alerts for this device override every other state and give
        // the red alert icon.
        if (AndroidApplication.getApplication().getService(NotificationService.class)
                .getUnReadCountByDevId(accountService.getAccountNumSmartly(), loc.getDeviceId(),
                        MessageInfoType.FailureAlert, MessageInfoType.MaintenanceAlert) > 0) {
            markerImage.setImageResource(R.drawable.marker_red_alert);
        } else {
            // A missing update time always gives the grey icon.
            if (loc.getUpdateTime() != null) {
                long diff = Math.abs(loc.getUpdateTime().getTime() - now.getTime());
                // Green needs speed above zero and an update under ten minutes old; for example,
                // speed 20 updated 3 minutes ago gives diff 180000 < 600000, so green.
                if (loc.getSpeed() > 0F && diff < KEEP_ONLINE_TIME) {
                    if (loc.getSpeed() > 0F) {
                        markerImage.setImageResource(Device.isShip(carType) ? R.drawable.ship_green
                                : R.drawable.marker_green);
                    } else {
                        markerImage.setImageResource(Device.isShip(carType) ? R.drawable.ship_yellow
                                : R.drawable.marker_yellow);
                    }
                } else {
                    // A stale or stopped car is red when any alert string is non-empty, otherwise
                    // grey; a null alert list is grey.
                    if (loc.getAlerts() != null) {
                        boolean isAlerts = false;
                        for (String s : loc.getAlerts()) {
                            if (!TextUtils.isEmpty(s)) {
                                isAlerts = true;
                                break;
                            }
                        }
                        if (isAlerts) {
                            markerImage.setImageResource(R.drawable.marker_red);
                        } else {
                            markerImage.setImageResource(Device.isShip(carType) ? R.drawable.ship_grey
                                    : R.drawable.marker_grey);
                        }
                    } else {
                        markerImage.setImageResource(Device.isShip(carType) ? R.drawable.ship_grey
                                : R.drawable.marker_grey);
                    }
                }
            } else {
                markerImage.setImageResource(Device.isShip(carType) ? R.drawable.ship_grey
                        : R.drawable.marker_grey);
            }
        }
        MarkerOptions markerOptions = new MarkerOptions()
                .position(ll)
                .icon(BitmapDescriptorFactory.fromView(m))
                .zIndex(9);

        return markerOptions;
    }

    private void nobindtermino() {
        CheckBindView.checkBind(getActivity(), new CheckBindView.OnBindListener() {
            @Override
            public void onGotoBind() {

            }

            @Override
            public void onCancel() {
                CheckBindView.dismiss();
            }

            @Override
            public void onGotoBuy() {

            }

            @Override
            public void onBack() {
                CheckBindView.dismiss();
            }
        });
    }

    private LatLng calculateCenter(ArrayList<CarLocation> locs) {
        CarLocation n = null, e = null, w = null, s = null;
        for (CarLocation loc : locs) {
            float lng = loc.getLongitude();
            float lat = loc.getLatitude();

            if (e == null || lng > e.getLongitude()) {
                e = loc;
            }
            if (w == null || lng < w.getLongitude()) {
                w = loc;
            }
            if (s == null || lat < s.getLatitude()) {
                s = loc;
            }
            if (n == null || lat > n.getLatitude()) {
                n = loc;
            }
        }
        return new LatLng((s.getLatitude() + n.getLatitude()) / 2, (e.getLongitude() + w.getLongitude()) / 2);
    }
    /*
    *
    * 将地图中心移到给定车辆的中心点
    * */

    private void centerMap(List<CarLocation> carLocations, float mostZoomLevel, boolean isAllCarZoom) {
        // Finds the bounding box of the given cars and centers the map on its middle. It also
        // derives a zoom level into zoomLevel, capped at mostZoomLevel.
        boolean first = true;
        float latFrom = 0.0f;
        float latTo = 0.0f;
        float lngFrom = 0.0f;
        float lngTo = 0.0f;

        // 查找车中心点
        for (int i = 0, max = carLocations.size(); i < max; ++i) {
            CarLocation loc = carLocations.get(i);
            if (first) {
                latFrom = latTo = loc.getLatitude();
                lngFrom = lngTo = loc.getLongitude();
                first = false;
            } else {
                float lat = loc.getLatitude();
                float lng = loc.getLongitude();
                // else-if is enough because min and max both start at the first car, so one value
                // cannot lie below the minimum and above the maximum at once.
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
        // Midpoint of the box; for latitudes 30.0–30.5 and longitudes 120.0–120.2 the center is
        // 30.25, 120.1.
        center = new LatLng((latFrom + latTo) / 2, (lngFrom + lngTo) / 2);
        //通过方圆360度经纬度，求一个恰好包含所给经纬度纵向跨度的方形经纬度级别数。
        double range = Math.max(Math.abs(latTo - latFrom), Math.abs(lngTo - lngFrom));
        // A single car, or cars at one point, gives a zero span; 0.001 avoids dividing by zero in
        // the log below.
        if (range == 0) {
            range = 0.001;
        }
        // Zoom is log2(360 / span) + 1: a span of 0.5 gives log2(720) ≈ 9.49, so about 10.49. A
        // span of 0.001 gives about 19.46, which the cap then lowers.
        zoomLevel = (float) (Math.log(360.0 / range) / Math.log(2)) + 1;
        if (zoomLevel > mostZoomLevel) {
            zoomLevel = mostZoomLevel;
        }
        // Only the whole-fleet call from FetchCarLocationTask records the zoom in allCarZoom; the
        // search passes false.
        if (isAllCarZoom) {
            allCarZoom = zoomLevel;
        }

        // The map is moved to the computed center at a fixed zoom of 12.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(center, 12);
        mMapView.setMapStatus(mapStatusUpdate);
    }

    @Override
    public void onClick(View view) {
        // One handler for every button registered in initView.
        switch (view.getId()) {
            case R.id.btn_search:
                // The search runs only when markers have been loaded; an empty or blank query does
                // nothing.
                if (allLocations != null && allLocations.size() > 0) {
                    String s = editSearch.getText().toString();
                    if (!TextUtils.isEmpty(s.trim())) {
                        List<CarLocation> matchingLoc = new ArrayList<>();
                        for (CarLocation location : allLocations) {
                            // Plates match case-insensitively by substring; device ids match
                            // case-sensitively by substring of the trimmed query.
                            if ((location.getPlateNumber() != null && location.getPlateNumber().toUpperCase().contains(s.trim().toUpperCase())) ||
                                    (location.getDeviceId() != null && location.getDeviceId().contains(s.trim()))) {
                                matchingLoc.add(location);
                            }
                        }
                        if (matchingLoc.size() > 0) {
                            // Centers on all matches with a zoom cap of 19 and sets isScaled so
                            // the next back press is consumed.
                            centerMap(matchingLoc, 19.0f, false);
                            isScaled = true;
                        } else {
                            Toast.makeText(getContext(), "搜索不到您要找的车辆", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.iv_change_mode:
                // Toggles normal and satellite map types; the icon is chosen from the type read
                // back afterwards.
                mMapView.setMapType(mMapView.getMapType() == BaiduMap.MAP_TYPE_NORMAL ?
                        BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
                ivChangeMode.setImageResource(mMapView.getMapType() == BaiduMap.MAP_TYPE_NORMAL ?
                        R.drawable.ic_map_mode_normal : R.drawable.ic_map_mode_satellite);
                break;
            case R.id.fl_notification:
                startActivity(new Intent(getContext(), NotificationCenterActivity2.class));
                // Clearing pendingShowingCar makes the next checkAndShowCarLocations only re-arm
                // the flag instead of reloading markers.
                pendingShowingCar = false;
                break;
            case R.id.iv_bind_manage:
                startActivityForResult(new Intent(getContext(), BindManageActivity.class), OPEN_BIND_MANAGE_ACTIVITY);
                pendingShowingCar = false;
                break;
            case R.id.iv_book_maintain:
                startActivity(new Intent(getContext(), ServiceSearchingBaiduActivity.class));
                pendingShowingCar = false;
                break;
            case R.id.iv_locate:
                // 定位
                if (mMapView != null) {
                    // Locating asks for fine location, flags the next fix for centering, and
                    // starts the client only if it is not already running.
                    requestPermissions("android.permission.ACCESS_FINE_LOCATION");
                    if (mLocationClient != null) {
                        isgotoLocation = true;
                        if (!Locationstart) {   // 控制定位只能开启一次
                            mLocationClient.start();
                        }
                    }
                }

                break;
            case R.id.iv_servis_weixin: // 微信
                Toast.makeText(getActivity(),"正在跳转客服…",Toast.LENGTH_SHORT).show();

                String appId = "YOUR_WX_APP_ID"; // 填应用AppID
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId);
                // The customer-service request is sent only when the installed WeChat reports at
                // least this API level; otherwise only the toast appears.
                if (api.getWXAppSupportAPI() >= 671090490) {
                    WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                    req.corpId = "YOUR_CORP_ID"; // 企业ID
                    req.url = "https://work.weixin.qq.com/kfid/YOUR_KFID"; // 客服URL
                    api.sendReq(req);
                }

                break;
            case R.id.tv_navigation:    // 导航
                // Opens the device's local map route with every location argument null.
                OpenLocalMapUtils.openLocalMapRoute(getContext(), null, null,
                        null, null, null, null);

                break;
            case R.id.iv_around:
                startActivity(new Intent(getContext(), DriveHelperActivity.class));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the car detail or bind manage screens drop the cache, so the next load
        // reflects changes made there.
        if (requestCode == OPEN_CAR_DETAIL_ACTIVITY && resultCode == Activity.RESULT_OK) {
            cachedCarFullList = null;
        }
        if (requestCode == OPEN_BIND_MANAGE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            cachedCarFullList = null;
        }
        // Request 22 returns a share choice: 80 selects WeChat chat and 81 WeChat moments; any
        // other value keeps the previous platform.
        if (resultCode == Activity.RESULT_OK && requestCode == 22 && data != null) {
            int type = data.getIntExtra("share_type", -1);
            switch (type) {
                case 80:
                    shareMedia = SHARE_MEDIA.WEIXIN;
                    break;
                case 81:
                    shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                    break;
            }
            // Set before taking the snapshot so the tab's next show does not reload markers; the
            // snapshot then arrives in onSnapshotReady.
            isBackFromShare = true;
            mMapView.snapshot(this);
        }
    }

    /**
     * Adds a SupportMapFragment with a normal map into R.id.map and configures the converter to
     * read GPS input.
     */
    private void initMapFragment() {
        mFragmentManager = getFragmentManager();
        if (mFragmentManager != null) {
            BaiduMapOptions baiduMapOptions = new BaiduMapOptions();
            // 设置地图类型
            baiduMapOptions.mapType(BaiduMap.MAP_TYPE_NORMAL);
            mMapFragment = SupportMapFragment.newInstance(baiduMapOptions);

            mFragmentManager.beginTransaction()
                    .add(R.id.map, mMapFragment).commit();
            // Marks the map as ready and requests a marker load as soon as the transaction is
            // committed, before the map object is fetched.
            mapLoaded = true;
            pendingShowingCar = true;
        } else {
            Log.d("initMapFragment", "mFragmentManager为空");
        }

        // The converter is created even when there is no fragment manager, because marker drawing
        // and single-car refresh depend on it.
        converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
    }

    /**
     * Fetches the map from the child fragment's view on each resume, then re-registers the
     * callbacks and enables the my-location layer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMapFragment != null) {
            MapView = mMapFragment.getMapView();
            if (MapView != null) {
                mMapView = MapView.getMap();

                if (mMapView != null) {
                    // Sets view padding here; setBounds later resets it to zero after each bounds
                    // fit.
                    mMapView.setViewPadding(30, 0, 30, 20);
                    mapLoaded = true;
                    mMapView.setOnMapLoadedCallback(this);
                    mMapView.setOnMarkerClickListener(this);
                    mMapView.setOnMapClickListener(this);
                    // 开启定位图层

                    mMapView.setMyLocationEnabled(true);
                }
            }
        }

    }

    /**
     * On the first map load in the process, calls currentUser once and clears the static flag.
     */
    @Override
    public void onMapLoaded() {
        // 地图加载完成
        if (firstLayout) {
            accountService.currentUser();
            firstLayout = false;
        }
    }


    /**
     * 点击车辆标记：弹出车辆详情并移动到该车位置
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Reads back the CarLocation that showCarMarkers stored on the marker.
        CarLocation obj = (CarLocation) marker.getExtraInfo().get("CarLocation");
        if (obj != null) {
            Account account = accountService.currentUser();
            if (account == null) {
                Toast.makeText(getContext(), "登录状态已失效！", Toast.LENGTH_SHORT).show();
            } else {
                // The dialog opens only when the signed-in account owns a device with this id;
                // otherwise nothing happens.
                final Device device = account.getDevice(obj.getDeviceId());
                if (device != null) {
                    FragmentManager fm = getChildFragmentManager();
                    // Stores the device id and marker in the static fields that the timer's
                    // refresh reads.
                    mdevId = obj.getDeviceId();
                    actMarker = marker;
                    // Owner and Admin roles get the managing flag in the action dialog; other
                    // roles do not.
                    Account.Role role = account.getRoles().get(device);
                    popActionView = CarActionFragment.newInstance(device.getDeviceId(), device.getPlateNumber(),
                            role == Account.Role.Owner || role == Account.Role.Admin, device.getDeviceType(),
                            device.getCarType().getText(), device.getEngineType(), device.getCarFlowNo());
                    popActionView.show(fm, "fragment_bottom_dialog");

                    // Converts the stored GPS position, as addCarLocationMarker does, before
                    // moving the map there at zoom 15.
                    LatLng ll = new LatLng(obj.getLatitude(), obj.getLongitude());
                    converter.coord(ll);
                    // GPS坐标转换为百度坐标
                    ll = converter.convert();

                    gotoLocation(ll);
                }
            }


        }
        // Returning false leaves the map's default marker handling in place.
        return false;
    }

    /**
     * Tapping empty map space refits the view to every plotted car, if any have been plotted.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // 点击空白就显示所有车辆
        if (allLocationLatLngs != null) {
            setBounds(allLocationLatLngs, 0);
        }
    }

    @Override
    public void onMapPoiClick(MapPoi mapPoi) {

    }

    /*
     * 百度地图台定位需要的代码
     * */
    private void startLLocation() {
        // Configures a GPS-enabled client reporting bd09ll coordinates every 1000 ms, then starts
        // it and marks it running.
        mLocationClient = new LocationClient(getActivity());
        //配置定位SDK各配置参数，比如定位模式、定位时间间隔、坐标系类型等
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); //可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;
        option.setScanSpan(1000); //可选，设置发起定位请求的间隔，int类型，单位ms，如果设置为0，则代表单次定位，即仅定位一次，默认为0
        mLocationClient.setLocOption(option);
        myLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myLocationListener); //注册监听函数
        mLocationClient.start();
        Locationstart = true;
    }

    /**
     * Static running flag for the location client, shared by the locate button, the listener and
     * onDestroyView.
     */
    private static boolean Locationstart = false;
    /**
     * Set by the locate button so that only the next fix recenters the map.
     */
    private static boolean isgotoLocation = false;

    /**
     * Receives location fixes from the client and feeds the map's my-location layer.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //mapView 销毁后不在处理新接收的位置
            if (location == null || mMapView == null || "4.9E-324".equals(String.valueOf(location.getLatitude())))
                return;
            // The fix is already bd09ll as set in startLLocation, so unlike car positions it is
            // not converted.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.getDirection())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            mMapView.setMyLocationData(locData);

            // On a requested locate, recenters once at zoom 15, then stops the client so periodic
            // fixes stop until the next request.
            if (isgotoLocation) {  // 是否是点击定位
                LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                gotoLocation(center);
                isgotoLocation = false;

                mLocationClient.stop();
                Locationstart = false;
            }
        }
    }

    /* 移动地图到指定位置
     * */
    private void gotoLocation(LatLng center) {
        // All single-point moves use zoom 15.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(center, 15);
        mMapView.setMapStatus(mapStatusUpdate);
    }


    /**
     * Fetches one car by device id in the background and moves the map and actMarker to its new
     * position.
     */
    private class FetchOneCarLocationTask extends ApiInvocationTask<String, CarLocation> {
        public FetchOneCarLocationTask() {
            super(WorriesFreeFragment.this.getActivity());
        }

        @Override
        protected CarLocation doInBackgroundInternal(String... params) {
            // params[0] is the device id passed from the Handler.
            CarLocation carLocation = carLocationService.getCarLocation(accountService.currentUser(), params[0]);
            return carLocation;
        }

        @Override
        protected void onPostExecuteInternal(CarLocation carLocation) {
            super.onPostExecuteInternal(carLocation);
            // A null result leaves the map and marker unchanged.
            if (carLocation == null) {
                return;
            }
            // 刷新车的位置
            LatLng Position = new LatLng(carLocation.getLatitude(), carLocation.getLongitude());
            // Same GPS-to-Baidu conversion as at first plotting, so the refreshed marker lines up
            // with the old one.
            converter.coord(Position);
            // GPS坐标转换为百度坐标
            Position = converter.convert();
            gotoLocation(Position);
            actMarker.setPosition(Position);
        }

        @Override
        protected void onInvocationFailed(String status, String message) {
            super.onInvocationFailed(status, message);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Loads the full car list and redraws all markers.
     */
    private class FetchCarLocationTask extends ApiInvocationTask<String, List<CarLocation>> {
        public FetchCarLocationTask() {
            super(WorriesFreeFragment.this.getActivity());
        }

        @Override
        protected List<CarLocation> doInBackgroundInternal(String... params) {
            // The lock lets only one task at a time check and fill the cache; a later task reuses
            // the list the first one stored.
            synchronized (lockedObject) {
                // A non-null cache is returned without any network call; only a null cache
                // triggers a fetch.
                if (cachedCarFullList == null) {
                    com.prisavel.app.car.entity.Account currentUser = accountService.currentUser();
                    // After a login in this fragment, refreshes the bound cars once before listing
                    // positions.
                    if (isLogin) {
                        isLogin = false;
                        carManageService.getBindCar(accountService.getAccountNumSmartly());
                    }
                    cachedCarFullList = carLocationService.listCarsPosition(currentUser);
                }
            }

            return cachedCarFullList;
        }

        @Override
        protected void onPostExecuteInternal(List<CarLocation> carLocations) {
            super.onPostExecuteInternal(carLocations);
            // The flag is cleared on every result, so showCarLocations can start another fetch.
            loadingCarLocation = false;
            // An empty or null list leaves the map without car markers, since showCarLocations
            // already removed them.
            if (carLocations != null && carLocations.size() > 0) {
                clearCarMarkers();
                // Centers on the whole fleet with a zoom cap of 17, recording allCarZoom.
                // showCarMarkers then refits the view with setBounds.
                centerMap(carLocations, 17.0f, true);
                allLocations = carLocations;
                showCarMarkers();
            }
        }

        @Override
        protected void onInvocationFailed(String status, String message) {
            super.onInvocationFailed(status, message);
            loadingCarLocation = false;
            // Only failures with status "-1" are shown to the user; others just clear the loading
            // flag.
            if (status.equals("-1")) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class CachedCarLocation {
        public CarLocation location;
        public Date updateTime;
    }
}
