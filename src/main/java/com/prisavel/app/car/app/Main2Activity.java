/*
 * Runs the app's home screen, tying together account state, a vehicle dashboard pager, a resizable
 * function grid, a rotating weather and oil-price panel, and a promotional banner. Lifecycle
 * callbacks drive the work: onCreate counts launches, wires views and starts background
 * auto-login; onStart starts the panel rotation, location-based weather and price lookups and the
 * one-time banner load; onResume refreshes the portrait and dashboard from the current account.
 * Background calls go through ApiInvocationTask and report back on the UI side, writing into
 * shared fields such as province and cityName. onStop and onDestroy undo what onStart registered,
 * including the handler callback and the connectivity receiver.
 */
package com.prisavel.app.car.app;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.adapter.DashboardAdapter;
import com.prisavel.app.car.adapter.FunctionAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.BannerInfo;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.service.WeatherQueryManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.BannerView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.SwipeExpandLayout;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.prisaren.util.LogUtils;
import com.prisaren.util.NetworkUtil;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also listens for notification updates, registered in onCreate, and handles clicks for every
 * tappable home-screen view through one switch.
 */
public class Main2Activity extends BaseActivity implements
        View.OnClickListener, NotificationService.OnNotificationUpdateListener {

    /**
     * Boolean intent extras read in onNewIntent; either one being true raises the re-login dialog,
     * and they choose between the user login screen and the service login screen.
     */
    public static final String EXTRA_IS_USER_KICKED_OUT = "main.is.user.kicked.out";
    public static final String EXTRA_IS_SERVICE_KICKED_OUT = "main.is.service.kicker.out";
    private static final String TAG = "Main2Activity";
    /**
     * Static so other screens can set it; when it is true at onResume, the account is re-fetched
     * and the dashboard rebuilt, and the flag is then cleared.
     */
    public static boolean isCarInfoChanged = false;

    @Resolve
    private AccountService accountService;
    @Resolve
    private DataService dataService;
    @Resolve
    private NotificationService notificationService;
    private SmartImageView ivPortrait;
    private SmartImageView ivScan;
    private ViewPager vpDashboard;
    private DashboardAdapter dashboardAdapter;
    private ImageView ivExpand;

    private SwipeExpandLayout llFunction;
    /**
     * Collapsed and expanded pixel heights of the function grid, taken from 80dp and 210dp in
     * initView; swipes are clamped to this range and settle on one of the two ends.
     */
    private int functionMinHeight;
    private int functionMaxHeight;
    /**
     * True when the grid is settled expanded; it is updated before each settle animation starts,
     * so the animation's last frame picks the matching icon.
     */
    private boolean isFunctionExpand;

    private ImageView view;
    private TextView timeCity;
    private TextView oilCity;
    private TextView dateText;
    private TextView temp;
    private TextView week;
    private RelativeLayout weather;

    private CustomerDialogBuilder dialog = null;
    private ViewGroup.LayoutParams functionLayoutParams;

    /**
     * Price labels in the order filled by updatePriceView: the i-th price goes into the i-th view,
     * so this order is the display order.
     */
    private List<TextView> tvOilList;

    private WeatherQueryManageService weatherQueryManageService;
    private LocationService locationService;
    private AssetManager assetManager;
    /**
     * Shown as the weather city label and passed to the weather screen; set by location results or
     * the fixed fallback.
     */
    private String cityName = "";

    private RelativeLayout oilPrice;

    /**
     * Gate for the rotation runnable; stop clears it so a run already queued does nothing and does
     * not reschedule itself.
     */
    private boolean isPlay = true;
    /**
     * Swaps the weather and oil-price panels every 10 seconds. It reschedules itself before
     * toggling, and start calls run directly, so the first swap happens at once on start and each
     * later swap 10 seconds after the previous one.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (isPlay) {
                handler.postDelayed(this, 10000);
                if (weather.getVisibility() == View.VISIBLE) {
                    weather.setVisibility(View.GONE);
                    oilPrice.setVisibility(View.VISIBLE);
                } else {
                    oilPrice.setVisibility(View.GONE);
                    weather.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Bound to the main thread's looper at construction, so the rotation runnable and its
     * visibility changes run on the UI thread.
     */
    private Handler handler = new Handler();
    private FunctionAdapter functionAdapter;
    private LinearLayout llMall;
    private LinearLayout llNoWories;
    private LinearLayout llService;
    private String province;
    private BannerView banner;
    /**
     * Set once the banner has been requested with a network present, so the banner loads only once
     * per activity instance even across repeated onStart calls.
     */
    private boolean loadDataInWellNetwork = false;
    /**
     * Non-null only while waiting for connectivity to load the banner; cleared both when it fires
     * and in onStop so it is never unregistered twice.
     */
    private BroadcastReceiver connectivityRec = null;

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        ServiceUtil.getInstance(this).resolve(this);

        // Counts launches in private preferences. A count of 0 means first launch: the guide
        // screen opens and this activity finishes. The count is incremented on every create, so
        // the guide is shown only once.
        SharedPreferences pr = getSharedPreferences("count", Context.MODE_PRIVATE);
        int i = pr.getInt("count", 0);
        if (i == 0) {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            Main2Activity.this.finish();
        }

        SharedPreferences.Editor pre = pr.edit();
        pre.putInt("count", ++i);
        pre.apply();

        // Services are taken from the application object; notification listening is registered
        // before initView so updates reach this instance.
        locationService = ((AndroidApplication) getApplication()).getService(LocationService.class);
        weatherQueryManageService = ((AndroidApplication) getApplication()).getService(WeatherQueryManageService.class);
        assetManager = getAssets();
        accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);
        notificationService = ((AndroidApplication) getApplication()).getService(NotificationService.class);
        notificationService.addNotificationListener(this);
        initView();

        // Only a notice: the screen still builds and the auto-login task is still queued when
        // offline.
        if (!NetworkUtil.isConnectingInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.wrong_network, Toast.LENGTH_SHORT).show();
        }

        // Account auto-login, service login and the module version query run one after another on
        // a background executor, off the UI thread, and their results are not awaited here.
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                accountService.autoLogin();
                AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).autoLoginService();
                AndroidApplication.getApplication().getService(DataService.class).queryModuleVersionList();
            }
        });

    }

    /**
     * Looks up all views, attaches this activity as click listener, and sets up the dashboard
     * pager, the function grid and its swipe resizing.
     */
    private void initView() {
        ivPortrait = (SmartImageView) findViewById(R.id.iv_portrait);
        TextView tvSearch = (TextView) findViewById(R.id.tv_search);
        vpDashboard = (ViewPager) findViewById(R.id.vp_dashboard);
        GridView gvMainFunction = (GridView) findViewById(R.id.gv_function);
        llFunction = (SwipeExpandLayout) findViewById(R.id.ll_function);
        ivExpand = (ImageView) findViewById(R.id.iv_expand);
        oilPrice = (RelativeLayout) findViewById(R.id.oil_price);
        oilCity = (TextView) findViewById(R.id.oil_city);
        timeCity = (TextView) findViewById(R.id.city);
        weather = (RelativeLayout) findViewById(R.id.weather);
        temp = (TextView) findViewById(R.id.text_temp);
        week = (TextView) findViewById(R.id.text_week1);
        dateText = (TextView) findViewById(R.id.dd);
        view = (ImageView) findViewById(R.id.weather_view1);
        tvOilList = new ArrayList<>();
        tvOilList.add((TextView) findViewById(R.id.main_90_oil));
        tvOilList.add((TextView) findViewById(R.id.main_93_oil));
        tvOilList.add((TextView) findViewById(R.id.main_97_oil));
        tvOilList.add((TextView) findViewById(R.id.main_0_oil));
        tvOilList.add((TextView) findViewById(R.id.main_oil_1));
        tvOilList.add((TextView) findViewById(R.id.main_oil_2));
        banner = (BannerView) findViewById(R.id.bannerview);

        findViewById(R.id.iv_scan).setOnClickListener(this);
        ivPortrait.setOnClickListener(this);
        ivExpand.setOnClickListener(this);
        oilPrice.setOnClickListener(this);
        weather.setOnClickListener(this);
        findViewById(R.id.ll_mall).setOnClickListener(this);
        findViewById(R.id.ll_no_worries).setOnClickListener(this);
        findViewById(R.id.ll_wbxf).setOnClickListener(this);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CordovaWebActivity.openWeb(Main2Activity.this, Const.getSearchUrl(null));
            }
        });

        dashboardAdapter = new DashboardAdapter(this);
        vpDashboard.setAdapter(dashboardAdapter);

        // Converts the dp bounds to pixels for the current density; on a density-1 screen these
        // are 80 and 210 pixels.
        functionMinHeight = Utils.dip2px(this, 80);
        functionMaxHeight = Utils.dip2px(this, 210);
        functionLayoutParams = llFunction.getLayoutParams();
        // The swipe and animation code write height into these params directly, so a params object
        // must exist before any swipe.
        if (functionLayoutParams == null) {
            functionLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llFunction.setLayoutParams(functionLayoutParams);
        }
        llFunction.setOnSwipeListener(new SwipeExpandLayout.OnSwipeListener() {
            @Override
            public void onSwipe(float offsetY) {
                // Adds the drag offset to the current height and clamps it to the min/max range;
                // for example 100 + (-30) = 70 is raised to 80 on a density-1 screen.
                functionLayoutParams.height = llFunction.getHeight() + (int) offsetY;
                if (functionLayoutParams.height < functionMinHeight) {
                    functionLayoutParams.height = functionMinHeight;
                } else if (functionLayoutParams.height > functionMaxHeight) {
                    functionLayoutParams.height = functionMaxHeight;
                }
                llFunction.requestLayout();
            }

            @Override
            public void onFinish() {
                // Picks the end to settle on. From collapsed, the grid expands once dragged past
                // about a third of the range; from expanded, it stays expanded only within the top
                // third. With 80 and 210: collapsed at 124 gives 44*2=88 >= 86, so it expands;
                // expanded at 166 gives 86 < 44*2=88, so it collapses. Heights below the minimum
                // always collapse.
                int startHeight = llFunction.getHeight();
                int scrollHeight;
                if (isFunctionExpand) {
                    if (startHeight >= functionMinHeight &&
                            Math.abs(functionMinHeight - startHeight) >= Math.abs(functionMaxHeight - startHeight) * 2) {
                        scrollHeight = functionMaxHeight - startHeight;
                        isFunctionExpand = true;
                    } else {
                        scrollHeight = functionMinHeight - startHeight;
                        isFunctionExpand = false;
                    }
                } else {
                    if (startHeight >= functionMinHeight &&
                            Math.abs(functionMinHeight - startHeight) * 2 >= Math.abs(functionMaxHeight - startHeight)) {
                        scrollHeight = functionMaxHeight - startHeight;
                        isFunctionExpand = true;
                    } else {
                        scrollHeight = functionMinHeight - startHeight;
                        isFunctionExpand = false;
                    }
                }

                changeFunctionSize(startHeight, scrollHeight);
            }
        });

        functionAdapter = new FunctionAdapter();
        gvMainFunction.setAdapter(functionAdapter);
    }

    /**
     * Animates the grid height from startHeight by resultScrollHeight, scaling duration to
     * distance: a full 130-pixel move on a 130-pixel range takes 300 ms, a 65-pixel move 150 ms.
     * The expand icon is swapped only on the final frame, using isFunctionExpand, which callers
     * set before calling.
     */
    private void changeFunctionSize(final int startHeight, final int resultScrollHeight) {
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration((long) (300d * Math.abs(resultScrollHeight) / (functionMaxHeight - functionMinHeight)));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Each frame sets an absolute height from the start value rather than adding a
                // delta, so skipped frames do not build up error.
                functionLayoutParams.height = startHeight + (int) (resultScrollHeight * value);
                llFunction.requestLayout();

                if (value == 1f) {
                    if (isFunctionExpand) {
                        ivExpand.setImageResource(R.drawable.ic_condense);
                    } else {
                        ivExpand.setImageResource(R.drawable.ic_expand);
                    }
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Handles being re-launched with kick-out extras: it logs the user out when the user was
     * kicked, then shows a re-login dialog offering the matching login screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        final boolean isUserKickedOut = intent.getBooleanExtra(EXTRA_IS_USER_KICKED_OUT, false);
        final boolean isServiceKickedOut = intent.getBooleanExtra(EXTRA_IS_SERVICE_KICKED_OUT, false);
        if (isUserKickedOut || isServiceKickedOut) {
            // The check on the current dialog keeps repeated kick-out intents from stacking
            // dialogs; while one is showing, later ones are ignored, including the logout step.
            if (dialog == null || !dialog.isShowing()) {
                if (isUserKickedOut) {
                    accountService.logout(this, true);
                }
                dialog = new CustomerDialogBuilder(Main2Activity.this);
                dialog.setTitle(R.string.relogin).setMessage(getString(R.string.relogin_hint))
                        .setLeftButton(R.string.relogin, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Main2Activity.this.dialog.dismiss();

                                Intent intent = new Intent();
                                if (isUserKickedOut) {
                                    intent.setClass(Main2Activity.this, LoginActivity.class);
                                } else {
                                    intent.setClass(Main2Activity.this, ServerLoginActivity.class);
                                }
                                startActivity(intent);
                            }
                        }).setRightButton(R.string.acknowleged, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Main2Activity.this.dialog.dismiss();
                    }
                })
                        .show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dashboard records purchases only while it is not showing car info; onStop stops the
        // recording again.
        if (!dashboardAdapter.isCarInfo()) {
            dashboardAdapter.startPurchaseRecord();
        }

        // Panel rotation restarts on every onStart, and location-based weather and price lookups
        // run only when a connection is present.
        start();
        if (NetworkUtil.isConnectingInternet(this)) {
            beginLocateMyself();
        }

        // If offline, a connectivity receiver waits for the network and loads the banner once; the
        // null check avoids registering a second receiver.
        if (!loadDataInWellNetwork) {
            if (NetworkUtil.isConnectingInternet(this)) {
                loadDataInWellNetwork = true;
                showBanner();
            } else if (connectivityRec == null) {
                LogUtils.d(TAG, "listen to net work change");
                connectivityRec = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (NetworkUtil.isConnectingInternet(context)) {
                            LogUtils.d(TAG, "net work change, is load " + loadDataInWellNetwork);
                            if (!loadDataInWellNetwork) {
                                loadDataInWellNetwork = true;
                                showBanner();

                                // Unregisters itself after the one load so later connectivity
                                // changes do nothing; onStop covers the case where the network
                                // never returns.
                                if (connectivityRec != null) {
                                    unregisterReceiver(connectivityRec);
                                    connectivityRec = null;
                                }
                            }
                        }
                    }
                };
                registerReceiver(connectivityRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * Re-enables rotation and swaps panels immediately; callers must pair it with stop, which
     * removes the pending callback.
     */
    public void start() {
        isPlay = true;
        runnable.run();
    }

    /**
     * Fills the oil-price and weather panels. Prices come from the data service cache when
     * present, using the last known location only for labels; otherwise a coarse location fix is
     * requested, then an area code, then prices. Weather likewise uses its cache or, when the
     * cache is empty, a fresh location fix.
     */
    private void beginLocateMyself() {
        // 如果有缓存，直接使用
        List<PetroPrice> prices = dataService.getPetroPricesCache();
        if (prices != null) {
            LocationService.Location loc = locationService.getLastLocation();
            if (loc != null) {
                province = loc.province;
                cityName = loc.city;
            }
            updatePriceView(prices);
        } else {
            locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
                @Override
                public void onLocated(LocationService.Location location) {
                    Log.d("LOCATING", "Located. " + location.city + ", " + location.latitude + ", " + location.longitude);
                    province = location.province;
                    cityName = location.city;
                    getAreaOilPrice();
                }

                @Override
                public void onFailedLocating() {
                    Log.d("LOCATING", "Locating failed.");
                    // On location failure a fixed province and city are used so the price lookup
                    // still has a region.
                    province = "广西壮族自治区";
                    cityName = "南宁";
                    getAreaOilPrice();
                }
            });
        }

        // The weather path requests its own location fix and also calls getAreaOilPrice again, so
        // prices may be fetched by both paths.
        WeatherForm[] wf = weatherQueryManageService.weatherqueryCache();
        if (wf == null || wf.length <= 0) {
            locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
                @Override
                public void onLocated(final LocationService.Location location) {
                    Log.d("LOCATING", "Located. " + location.city + ", " + location.latitude + ", " + location.longitude);
                    province = location.province;
                    cityName = location.city;
                    getAreaOilPrice();
                    new ApiInvocationTask<Void, WeatherForm[]>(Main2Activity.this) {

                        @Override
                        protected WeatherForm[] doInBackgroundInternal(Void... params) {
                            try {
                                // Finds a weather city code in a bundled asset file by splitting
                                // on the first two characters of the located city. The code is
                                // taken as the nine characters ending one before the end of the
                                // text preceding the first match: for preceding text
                                // "abc123456789X" of length 13, substring(3, 12) gives
                                // "123456789". With no match, split returns one element and a
                                // fixed code is used instead.
                                String res = readFileData("weather_city_code.txt");
                                if (location.city != null && !"".equals(location.city)) {
                                    String[] str = res.split(location.city.substring(0, 2));
                                    if (str[0] != null && !"".equals(str[0])) {
                                        String cityId = str[0].substring(str[0].length() - 10, str[0].length() - 1);
                                        if (str.length > 1) {
                                            return weatherQueryManageService.weatherquery(cityId);
                                        } else {
                                            // Runs when the city prefix did not occur in the file,
                                            // so the split left the whole text in a single
                                            // element.
                                            return weatherQueryManageService.weatherquery("101300101");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns null for an empty city, an empty first part, or any
                            // exception; showAll then leaves the panel unchanged.
                            return null;
                        }

                        @Override
                        protected void onPostExecuteInternal(WeatherForm[] wf) {
                            showAll(wf);
                        }
                    }.disableLoadingView(false).execute();
                }

                @Override
                public void onFailedLocating() {
                    Log.d("LOCATING", "Locating failed.");
                    province = "广西壮族自治区";
                    cityName = "南宁";
                    getAreaOilPrice();
                    new ApiInvocationTask<Void, WeatherForm[]>(Main2Activity.this) {
                        @Override
                        protected WeatherForm[] doInBackgroundInternal(Void... params) {
                            try {
                                return weatherQueryManageService.weatherquery("101300101");
                            } catch (ApiInvocationException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecuteInternal(WeatherForm[] wf) {
                            showAll(wf);
                        }
                    }.disableLoadingView(false).execute();
                }
            });
        } else {
            showAll(wf);
        }
    }

    /**
     * Writes up to six prices into the labels in list order as brand, dash, price to two decimals,
     * so brand B at 7.5 shows "B-7.50". Labels past the end of the list or with a null entry are
     * hidden. A null or empty list leaves every label and the province text as they were.
     */
    private void updatePriceView(List<PetroPrice> prices) {
        if (prices != null && prices.size() > 0) {
            oilCity.setText(province);
            for (int i = 0; i < tvOilList.size(); i++) {
                TextView tvOil = tvOilList.get(i);
                if (i < prices.size()) {
                    PetroPrice price = prices.get(i);
                    if (price != null) {

                        String show = String.format(Locale.CHINA, "%s-%.2f", price.getBrand(), price.getPrice());
                        tvOil.setVisibility(View.VISIBLE);
                        tvOil.setText(show);
                    } else {
                        tvOil.setVisibility(View.GONE);
                    }
                } else {
                    tvOil.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * First step of the uncached price lookup: it maps the current province to an area code in the
     * background and, when a code comes back, passes it to showOilPrice. A null result, including
     * after an API error, ends the chain silently.
     */
    private void getAreaOilPrice() {
        new ApiInvocationTask<String, String>(this) {
            @Override
            protected String doInBackgroundInternal(String... params) {
                try {
                    return dataService.getAreaInfoCode(params[0]);
                } catch (ApiInvocationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecuteInternal(String result) {
                if (result != null) {
                    showOilPrice(result);
                }
            }
        }.disableLoadingView(false).execute(province);
    }

    /**
     * Second step: it fetches prices for the area code in the background and hands them to
     * updatePriceView, which ignores a null result.
     */
    private void showOilPrice(String code) {
        new ApiInvocationTask<String, List<PetroPrice>>(this) {
            @Override
            protected List<PetroPrice> doInBackgroundInternal(String... params) {
                try {
                    return dataService.getPetroPrices(params[0]);
                } catch (ApiInvocationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecuteInternal(List<PetroPrice> prices) {
                updatePriceView(prices);
            }
        }.disableLoadingView(false).execute(code);
    }

    private void showAll(WeatherForm[] wf) {
        // Only the first forecast entry is shown. An empty array shows nothing.
        if (wf != null && wf.length > 0 && wf[0] != null) {
            show1(wf[0]);
        }
    }

    /**
     * Each field is set only when its source value is non-null, so missing fields keep their
     * previous text. The city label shows cityName from location rather than the form's city, and
     * the icon is chosen from getImg but only when getWeather is non-null.
     */
    private void show1(WeatherForm wf) {
        if (wf.getCity() != null) {
            timeCity.setText(TextUtils.isEmpty(cityName) ? "" : cityName);
        }

        if (wf.getRealTemp() != null) {
            temp.setText(wf.getRealTemp());
        }

        if (wf.getWeek() != null) {
            week.setText(wf.getWeek());
        }

        if (wf.getDdate() != null) {
            dateText.setText(setDate(wf.getDdate()));
        }

        if (wf.getWeather() != null) {
            setImg(view, wf.getImg());
        }
    }

    /**
     * 时间转换成其他格式
     */
    @SuppressLint("SimpleDateFormat")
    private String setDate(String str) {
        // Parses the input with the first pattern and reformats it as month/day, so a date of 5
        // March becomes "03/05". Input that does not parse yields null, which then clears the date
        // label.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");
        Date date;
        String s = null;
        try {
            date = sdf1.parse(str);
            s = sdf2.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 根据天气情况显示天气图片
     */
    private void setImg(ImageView view, String weather) {
        // Compares the code against fifteen string resources in order and shows the paired
        // drawable for the first match; an unknown or null code leaves the current image in place.
        if (getString(R.string.weather1).equals(weather)) {
            view.setImageResource(R.drawable.weather1);
        } else if (getString(R.string.weather2).equals(weather)) {
            view.setImageResource(R.drawable.weather5);
        } else if (getString(R.string.weather3).equals(weather)) {
            view.setImageResource(R.drawable.weather6);
        } else if (getString(R.string.weather4).equals(weather)) {
            view.setImageResource(R.drawable.weather7);
        } else if (getString(R.string.weather5).equals(weather)) {
            view.setImageResource(R.drawable.weather8);
        } else if (getString(R.string.weather6).equals(weather)) {
            view.setImageResource(R.drawable.weather10);
        } else if (getString(R.string.weather7).equals(weather)) {
            view.setImageResource(R.drawable.weather11);
        } else if (getString(R.string.weather8).equals(weather)) {
            view.setImageResource(R.drawable.weather12);
        } else if (getString(R.string.weather9).equals(weather)) {
            view.setImageResource(R.drawable.weather13);
        } else if (getString(R.string.weather10).equals(weather)) {
            view.setImageResource(R.drawable.weather14);
        } else if (getString(R.string.weather11).equals(weather)) {
            view.setImageResource(R.drawable.weather15);
        } else if (getString(R.string.weather12).equals(weather)) {
            view.setImageResource(R.drawable.weather16);
        } else if (getString(R.string.weather13).equals(weather)) {
            view.setImageResource(R.drawable.weather17);
        } else if (getString(R.string.weather14).equals(weather)) {
            view.setImageResource(R.drawable.weather18);
        } else if (getString(R.string.weather15).equals(weather)) {
            view.setImageResource(R.drawable.weather19);
        }
    }

    /**
     * 读取 assets 中的文件
     */
    private String readFileData(String fileName) {
        // An open failure is swallowed and leaves the stream null, which is then passed straight
        // to readTextFile.
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(fileName);
        } catch (IOException e) {
        }
        String text = readTextFile(inputStream);
        return text;
    }

    private String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = null;
        try {
            // The buffer is sized by available() and reused for each read, and the bytes are
            // turned into text with the platform default charset.
            buf = new byte[inputStream.available()];
            int len;
            try {
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
            }
            // Read errors inside the loop are swallowed, so a partial read still returns whatever
            // was copied so far.
            return outputStream.toString();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Loads banner entries in the background, sorts them by ascending order number, and starts the
     * banner with their picture URLs, a 10-second interval and dot indicators. A null result skips
     * setup, leaving the banner uninitialised.
     */
    private void showBanner() {
        new ApiInvocationTask<String, List<BannerInfo>>(this) {

            @Override
            protected List<BannerInfo> doInBackgroundInternal(
                    String... params) {
                return dataService.getBannerInfo();
            }

            @Override
            protected void onPostExecuteInternal(
                    final List<BannerInfo> bannerInfo) {
                if (bannerInfo != null) {
                    // The sort must happen before building the URL array, because the click
                    // handler indexes bannerInfo with the banner's position and relies on both
                    // orders matching.
                    Collections.sort(bannerInfo, new Comparator<BannerInfo>() {
                        @Override
                        public int compare(BannerInfo lhs, BannerInfo rhs) {
                            return lhs.getNOrder() == rhs.getNOrder() ? 0 : lhs.getNOrder() > rhs.getNOrder() ? 1 : -1;
                        }
                    });
                    String[] image_url = new String[bannerInfo.size()];
                    for (int i = 0; i < bannerInfo.size(); i++) {
                        image_url[i] = bannerInfo.get(i).getPic_url();
                    }
                    banner.init(Main2Activity.this, image_url, 10000L,
                            R.drawable.black_point, R.drawable.white_point, 5,
                            new BannerView.OnImageItemClickListener() {
                                @Override
                                public void onImageItemClick(int curIndex) {
                                    // Click handling in priority order: offline shows a toast; an
                                    // outside URL opens in the web view; otherwise a detail text
                                    // plus a phone value longer than one character opens the
                                    // detail screen. An entry with none of these does nothing.
                                    if (!NetworkUtil.isConnectingInternet(getApplicationContext())) {
                                        Toast.makeText(getApplicationContext(), R.string.wrong_network, Toast.LENGTH_SHORT).show();
                                    } else if (!TextUtils.isEmpty(bannerInfo.get(curIndex).getCOutUrl())) {
                                        CordovaWebActivity.openWeb(Main2Activity.this, bannerInfo.get(curIndex).getCOutUrl());
                                    } else if (!TextUtils.isEmpty(bannerInfo.get(curIndex).getDetail()) && !TextUtils.isEmpty(bannerInfo.get(curIndex).getTel())
                                            && bannerInfo.get(curIndex).getTel().length() > 1) {
                                        Intent it = new Intent(Main2Activity.this, BannerInfoActivity.class);
                                        it.putExtra(BannerInfoActivity.BANNER_DETAIL, bannerInfo.get(curIndex).getDetail());
                                        it.putExtra(BannerInfoActivity.BANNER_ISSUER, bannerInfo.get(curIndex).getIssuer());
                                        it.putExtra(BannerInfoActivity.BANNER_TIME, bannerInfo.get(curIndex).getCreatetime());
                                        it.putExtra(BannerInfoActivity.BANNER_TEL, bannerInfo.get(curIndex).getTel());
                                        it.putExtra(BannerInfoActivity.BANNER_CCNM, bannerInfo.get(curIndex).getPic_name());
                                        startActivity(it);
                                    }
                                }
                            });
                }

                super.onPostExecuteInternal(bannerInfo);
            }

        }.execute();
    }

    /**
     * Re-checks login on every return to the screen so the portrait and dashboard follow logins
     * and logouts made elsewhere; the red-dot refresh just redraws the function grid.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkLoginState();
        checkRedDot();

        if (banner != null) {
            banner.setAutoPlay(true);
        }
    }

    /**
     * Brings the portrait and dashboard into line with the current account. Logged in: it loads
     * the avatar and, if car info changed or the dashboard has no car info yet, rebuilds the
     * dashboard with the account's device roles. Logged out: it shows the default portrait and
     * drops back to the no-car dashboard.
     */
    private void checkLoginState() {
        Account cur = accountService.currentUser();
        if (cur != null) {
            String avatar = cur.getPortrait();
            if (avatar != null && avatar.length() > 0) {
                WebImage image = new WebImage(avatar);
                ivPortrait.setImage(image, new SmartImageTask.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // Crops the downloaded avatar to a circle: it scales the bitmap to a 100dp
                        // square, draws a filled circle on a transparent canvas, then draws the
                        // bitmap with SRC_IN so only pixels inside the circle remain.
                        BitmapDrawable bd = (BitmapDrawable) ivPortrait.getDrawable();
                        Bitmap b = bd.getBitmap();
                        if (b != null && !b.isRecycled()) {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
                            int height = width;
                            LogUtils.d(TAG, "width = " + b.getWidth() + ", height = " + b.getHeight());
                            b = Bitmap.createScaledBitmap(b, width, height, true);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(target);
                            canvas.drawCircle(width / 2, width / 2, width / 2, paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(b, 0, 0, paint);
                            ivPortrait.setImageBitmap(target);
                        }
                    }
                });
            }

            if (isCarInfoChanged) {
                new ApiInvocationTask<Void, Account>(this) {

                    @Override
                    protected Account doInBackgroundInternal(Void... voids) {
                        // Refetches the account from the server because the cached user may hold
                        // out-of-date roles after a car change.
                        return accountService.getAccountInfo(accountService.getAccountNumSmartly());
                    }

                    @Override
                    protected void onPostExecuteInternal(Account account) {
                        super.onPostExecuteInternal(account);
                        isCarInfoChanged = false;

                        Map<Device, Account.Role> roles = account.getRoles();
                        // The dashboard is rebuilt when it already shows car info, to refresh it,
                        // or when the account now has roles; the old adapter's purchase recording
                        // is stopped first, because replacing the adapter would otherwise leave it
                        // running.
                        if (dashboardAdapter.isCarInfo() || (roles != null && roles.size() > 0)) {
                            dashboardAdapter.stopPurchaseRecord();
                            dashboardAdapter = new DashboardAdapter(Main2Activity.this, roles);
                            vpDashboard.setAdapter(dashboardAdapter);
                        }
                    }
                }.disableLoadingView(false).execute();
            } else if (!dashboardAdapter.isCarInfo()) {
                Map<Device, Account.Role> roles = cur.getRoles();
                if (roles != null && roles.size() > 0) {
                    dashboardAdapter.stopPurchaseRecord();
                    dashboardAdapter = new DashboardAdapter(this, roles);
                    vpDashboard.setAdapter(dashboardAdapter);
                }
            }
        } else {
            ivPortrait.setImageResource(R.drawable.ic_main_member);

            // Reverting to a role-less adapter only when needed avoids restarting the pager on
            // every resume while logged out.
            if (dashboardAdapter.isCarInfo()) {
                dashboardAdapter.stopPurchaseRecord();
                dashboardAdapter = new DashboardAdapter(this);
                vpDashboard.setAdapter(dashboardAdapter);
            }
        }
    }

    private void checkRedDot() {
        functionAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stop();

        dashboardAdapter.stopPurchaseRecord();

        if (connectivityRec != null) {
            unregisterReceiver(connectivityRec);
            connectivityRec = null;
        }

        if (banner != null) {
            banner.setAutoPlay(false);
        }
    }

    /**
     * Clearing isPlay as well as removing the callback stops a run already taken from the queue
     * from rescheduling itself.
     */
    public void stop() {
        isPlay = false;
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_portrait:
                // Screens that need an account go through LoginActivity.openLoginAfter when nobody
                // is logged in, which receives the intent to open afterwards; otherwise they start
                // directly.
                Intent webAccountCenterIntent = new Intent(this, CordovaWebActivity.class);
                webAccountCenterIntent.putExtra(CordovaWebActivity.TITLE_INTRESID, R.string.personal_center);
                if (accountService.currentUser() == null) {
                    webAccountCenterIntent.putExtra(CordovaWebActivity.WEB_URL, Const.getMemberCenterUrl());
                    LoginActivity.openLoginAfter(this, webAccountCenterIntent);
                } else {
                    webAccountCenterIntent.putExtra(CordovaWebActivity.WEB_URL, Const.getMemberCenterUrl());
                    startActivity(webAccountCenterIntent);
                }
                break;
            case R.id.weather:
                Intent weatherIntent = new Intent(this, WeatherActivity.class);
                weatherIntent.putExtra("cityName", cityName);
                startActivity(weatherIntent);
                break;
            case R.id.oil_price:
                startActivity(new Intent(this, TodayOilPriceActivity.class));
                break;
            case R.id.iv_scan:
                Intent scanIntent = new Intent(this, BindDeviceActivity.class);
                scanIntent.putExtra("auto_scan", true);
                if (accountService.currentUser() == null) {
                    LoginActivity.openLoginAfter(this, scanIntent);
                } else {
                    startActivity(scanIntent);
                }
                break;
            case R.id.iv_expand:
                // The state flips before animating so the final-frame icon matches the new state;
                // the button always animates the full distance between the two ends, from
                // whichever end it is at.
                if (isFunctionExpand) {
                    isFunctionExpand = false;
                    changeFunctionSize(functionMaxHeight, functionMinHeight - functionMaxHeight);
                } else {
                    isFunctionExpand = true;
                    changeFunctionSize(functionMinHeight, functionMaxHeight - functionMinHeight);
                }
                break;
            case R.id.ll_mall:
                // Request code 1 ties this launch to onActivityResult, which opens the account
                // centre when the web screen returns result code 2.
                gotoWeb(R.string.main_0, Const.getShopUrl(), 1);
                break;
            case R.id.ll_no_worries:
                Intent vehicleMonitoringIntent = new Intent(this, WorriesFreeActivity.class);
                if (accountService.currentUser() == null) {
                    LoginActivity.openLoginAfter(this, vehicleMonitoringIntent);
                } else {
                    startActivity(vehicleMonitoringIntent);
                }
                break;
            case R.id.ll_wbxf:
                CordovaWebActivity.openWeb(this, Const.getMaintenancePioneerHome());
                break;
            default:
                break;
        }
    }

    /**
     * Opens a web screen with a title resource and URL; the overload below does the same but
     * starts it for a result under the given request code.
     */
    public void gotoWeb(int titleId, String url) {
        Intent it = new Intent(this, CordovaWebActivity.class);
        it.putExtra(CordovaWebActivity.WEB_URL, url);
        it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
        startActivity(it);
    }

    public void gotoWeb(int titleId, String url, int requestCode) {
        Intent it = new Intent(this, CordovaWebActivity.class);
        it.putExtra(CordovaWebActivity.WEB_URL, url);
        it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
        startActivityForResult(it, requestCode);
    }

    @Override
    public void onUpdate(List<MessageInfo> update) {
    }

    @Override
    protected void onDestroy() {
        dashboardAdapter.stopPurchaseRecord();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the mall web screen launched with request code 1 is handled; result code 2 from it
        // leads to the account centre.
        if (1 == requestCode && 2 == resultCode) {
            startActivity(new Intent(this, AccountCenterActivity2.class));
        }
    }
}
