/*
 * Drives the app's home tab: it shows the cart and message badges, a "my car" summary, a looping
 * advert pager and three recommendation sections, and routes taps to other screens. Data arrives
 * through showData, which runs cart-count and home-recommendation calls on a background task and
 * then applies the results on the UI thread through updateCartCount and updateRecommendation.
 * onHiddenChanged is the main refresh point: each time the tab is shown it restarts the advert
 * auto-play and decides whether to reload data. When there is no network, a connectivity receiver
 * waits for a connection and then loads. Scanning a code needs a logged-in user, so onClick and
 * onActivityResult together chain a login screen and then the scanner.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.adapter.EliteRecommendAdapter;
import com.prisavel.app.car.adapter.HomeAdAdapter;
import com.prisavel.app.car.adapter.SpecialRecommendAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.HomeRecommendation;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.ShowCountUtils;
import com.prisavel.app.car.util.ToastUtils;
import com.prisavel.app.car.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prisaren.util.LogUtils;
import com.prisaren.util.NetworkUtil;
import com.prisaren.util.Utils;
import com.solveren.enen.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from every tappable view wired in initView, and logout notices from the hosting
 * activity through onLogout.
 */
public class HomeFragment extends TabFragment implements View.OnClickListener, Main3Activity.OnLogoutListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    private AccountService accountService;
    private ProductService productService;
    private DataService dataService;

    /**
     * Login state seen the last time the tab was shown; onHiddenChanged compares it with the
     * current state to detect a login since then.
     */
    private boolean lastIsLogin;
    /**
     * Static flag read in onHiddenChanged: when true and the user is logged in, the next show
     * reloads the cart count, and the flag is then cleared there.
     */
    public static boolean accessShop;

    /**
     * Request code for the login screen started from the scan button; onActivityResult matches it
     * to start the scan once login succeeds.
     */
    public static final int SCAN_LOGIN_REQ = 100;

    /**
     * Last cart count fetched from the server; it is kept across logouts, and updateCartCount
     * shows 0 instead while logged out.
     */
    private long cartCount;

    private TextView tvCartCount;
    private TextView tvMessageCount;
    private SwipeRefreshLayout srl;
    private LinearLayout llBanner;
    private ViewPager vpAd;
    private LinearLayout llAdIndicator;
    private LinearLayout llNoCar;
    private LinearLayout llCarCondition;
    private TextView tvCarAmount;
    private TextView tvFaultAmount;
    private TextView tvMaintainAmount;
    private LinearLayout llEliteRecommend;
    private TextView tvEliteTitle;
    private RecyclerView rvEliteRecommend;
    private LinearLayout llCarOwnerService;
    private TextView tvCarOwnerTitle;
    private FrameLayout flCarOwnerService1;
    private FrameLayout flCarOwnerService2;
    private FrameLayout flCarOwnerService3;
    private ImageView ivCarOwnerService1;
    private ImageView ivCarOwnerService2;
    private ImageView ivCarOwnerService3;
    private TextView tvCarOwnerServiceTitle1;
    private TextView tvCarOwnerServiceTitle2;
    private TextView tvCarOwnerServiceTitle3;
    private TextView tvCarOwnerServiceDescription1;
    private TextView tvCarOwnerServiceDescription2;
    private TextView tvCarOwnerServiceDescription3;
    private LinearLayout llSpecialRecommend;
    private TextView tvSpecialTitle;
    private RecyclerView rvSpecialRecommend;

    /**
     * Set once a load has started with a working connection; until then each show of the tab
     * retries through loadDataWithNetworkCheck, and afterwards shows only reload the cart count
     * when login state calls for it.
     */
    private boolean loadDataInWellNetwork = false;
    /**
     * Non-null only while waiting for connectivity; every path that unregisters it also sets it
     * back to null, so the null check prevents registering or unregistering it twice.
     */
    private BroadcastReceiver connectivityRec = null;
    private AdHandler adHandler = new AdHandler(this);

    /**
     * Advances the advert pager one page every DELAY_AUTO_PLAY_AD milliseconds by re-posting its
     * own message after each step. It holds the fragment only weakly, so a pending message does
     * not keep a discarded fragment alive; once the fragment is gone the chain stops because no
     * new message is posted.
     */
    private static class AdHandler extends Handler {

        /**
         * Callers remove pending messages of this type before posting a new one, so at most one
         * auto-play chain runs at a time.
         */
        static final int WHAT_AUTO_PLAY_AD = 0;
        static final int DELAY_AUTO_PLAY_AD = 5000;

        private WeakReference<HomeFragment> reference;

        AdHandler(HomeFragment fragment) {
            super();
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_AUTO_PLAY_AD:
                    HomeFragment fragment = reference.get();
                    if (fragment != null) {
                        // Moves to the next page with animation; the pager starts far from zero
                        // (see updateRecommendation), so this keeps advancing rather than hitting
                        // an end for a long time.
                        fragment.vpAd.setCurrentItem(fragment.vpAd.getCurrentItem() + 1, true);
                        sendEmptyMessageDelayed(WHAT_AUTO_PLAY_AD, DELAY_AUTO_PLAY_AD);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by the three car-service image loads so those images are cached both in memory and on
     * disk.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).build();

    private HomeRecommendation recommendation;
    private String eliteMoreUrl;
    private String carServiceUrl1;
    private String carServiceUrl2;
    private String carServiceUrl3;
    /**
     * Dot size in pixels for the advert indicators, also used as their right margin; the selected
     * dot is drawn five times this wide.
     */
    private int adIndicatorDotSize;

    /**
     * Creates the fragment with no arguments; all data is fetched later, when the tab is shown.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        productService = AndroidApplication.getApplication().getService(ProductService.class);
        dataService = AndroidApplication.getApplication().getService(DataService.class);
        adIndicatorDotSize = Utils.dip2px(getContext(), 4);

        // Records the starting login state so the first onHiddenChanged does not mistake an
        // existing session for a fresh login.
        lastIsLogin = accountService.currentUser() != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getAndInitView(inflater, container, R.layout.fragment_home);
    }

    @Override
    protected void initView() {
        tvCartCount = (TextView) mRootView.findViewById(R.id.tv_cart_count);
        tvMessageCount = (TextView) mRootView.findViewById(R.id.tv_message_count);
        srl = (SwipeRefreshLayout) mRootView.findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.bluebg);
        // Pull-to-refresh reloads both the cart count and the recommendations; without a
        // connection it only shows a toast and stops the spinner right away.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkUtil.isConnectingInternet(getContext())) {
                    // Marking the load as done here keeps a later onHiddenChanged from triggering
                    // a second full load.
                    loadDataInWellNetwork = true;
                    showData(true);
                } else {
                    Toast.makeText(getContext(), R.string.wrong_network, Toast.LENGTH_SHORT).show();
                    srl.setRefreshing(false);
                }
            }
        });
        llBanner = (LinearLayout) mRootView.findViewById(R.id.ll_banner);
        vpAd = (ViewPager) mRootView.findViewById(R.id.vp_ad);
        // Keeps two pages on each side attached, so the shrunken neighbours stay visible next to
        // the current advert.
        vpAd.setOffscreenPageLimit(2);
        vpAd.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float minScale = 0.88f;
                position = position - vpAd.getPaddingLeft() / (float) page.getWidth();
                float scale = minScale;
                if (position > -1 && position < 1) {
                    scale = 1 - (1 - minScale) * Math.abs(position);
                }
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        });
        vpAd.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateAdIndicators(position);
            }
        });
        // Any touch stops auto-play so it does not fight the user's swipe; it restarts with a full
        // delay only on finger-up. Returning false lets the pager still handle the swipe itself.
        vpAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                adHandler.removeMessages(AdHandler.WHAT_AUTO_PLAY_AD);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    adHandler.sendEmptyMessageDelayed(AdHandler.WHAT_AUTO_PLAY_AD, AdHandler.DELAY_AUTO_PLAY_AD);
                }
                return false;
            }
        });
        llAdIndicator = (LinearLayout) mRootView.findViewById(R.id.ll_ad_indicator);
        llNoCar = (LinearLayout) mRootView.findViewById(R.id.ll_no_car);
        llCarCondition = (LinearLayout) mRootView.findViewById(R.id.ll_car_condition);
        tvCarAmount = (TextView) mRootView.findViewById(R.id.tv_car_amount);
        tvFaultAmount = (TextView) mRootView.findViewById(R.id.tv_fault_amount);
        tvMaintainAmount = (TextView) mRootView.findViewById(R.id.tv_maintain_amount);
        llEliteRecommend = (LinearLayout) mRootView.findViewById(R.id.ll_elite_recommend);
        tvEliteTitle = (TextView) mRootView.findViewById(R.id.tv_elite_title);
        rvEliteRecommend = (RecyclerView) mRootView.findViewById(R.id.rv_elite_recommend);
        rvEliteRecommend.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        llCarOwnerService = (LinearLayout) mRootView.findViewById(R.id.ll_car_owner_service);
        tvCarOwnerTitle = (TextView) mRootView.findViewById(R.id.tv_car_owner_title);
        ivCarOwnerService1 = (ImageView) mRootView.findViewById(R.id.iv_car_owner_service_1);
        ivCarOwnerService1.setOnClickListener(this);
        ivCarOwnerService2 = (ImageView) mRootView.findViewById(R.id.iv_car_owner_service_2);
        ivCarOwnerService2.setOnClickListener(this);
        ivCarOwnerService3 = (ImageView) mRootView.findViewById(R.id.iv_car_owner_service_3);
        ivCarOwnerService3.setOnClickListener(this);
        llSpecialRecommend = (LinearLayout) mRootView.findViewById(R.id.ll_special_recommend);
        tvSpecialTitle = (TextView) mRootView.findViewById(R.id.tv_special_title);
        rvSpecialRecommend = (RecyclerView) mRootView.findViewById(R.id.rv_special_recommend);
        rvSpecialRecommend.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Sends all these ids to onClick; the three car-service images are wired separately above.
        ViewUtil.setClickListenerById(mRootView, this, R.id.iv_scan, R.id.tv_search, R.id.fl_cart, R.id.fl_message,
                R.id.iv_qpyx, R.id.iv_qcwy, R.id.iv_wbxf, R.id.ll_add_car, R.id.ll_car, R.id.ll_fault,
                R.id.ll_maintain, R.id.ll_oil_wear_report, R.id.ll_worries_free, R.id.ll_wbyy, R.id.ll_service_net,
                R.id.ll_more_service, R.id.tv_elite_recommend_more, R.id.tv_car_owner_service_more);
    }

    @Override
    protected void loadData() {

    }

    /**
     * Runs on every tab switch. When the tab becomes visible it refreshes local badges and the car
     * panel, restarts auto-play, and then either tries a full load (if none has yet run with a
     * network) or reloads only the cart count when the user has just logged in or accessShop is
     * set. When the tab is hidden it stops auto-play, cancels toasts and stops listening for
     * connectivity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            boolean currentIsLogin = accountService.currentUser() != null;
            updateCartCount(currentIsLogin);
            ShowCountUtils.updateMessageCount(tvMessageCount, true, true);
            ShowCountUtils.updateMessageCount(tvFaultAmount, true, false, MessageInfoType.FailureAlert);
            ShowCountUtils.updateMessageCount(tvMaintainAmount, true, false, MessageInfoType.MaintenanceAlert);
            updateMyCar();
            // Clears any pending step first so that repeated shows never start a second auto-play
            // chain.
            adHandler.removeMessages(AdHandler.WHAT_AUTO_PLAY_AD);
            adHandler.sendEmptyMessageDelayed(AdHandler.WHAT_AUTO_PLAY_AD, AdHandler.DELAY_AUTO_PLAY_AD);
            if (!loadDataInWellNetwork) {
                loadDataWithNetworkCheck();
            } else if (currentIsLogin && (!lastIsLogin || accessShop)) {
                showData(false);
                accessShop = false;
            }
            // Updated on every show, so a login is only treated as new once.
            lastIsLogin = currentIsLogin;
        } else {
            ToastUtils.cancelToasts(getContext());
            adHandler.removeMessages(AdHandler.WHAT_AUTO_PLAY_AD);
            if (connectivityRec != null) {
                getContext().unregisterReceiver(connectivityRec);
                connectivityRec = null;
            }
        }
    }

    private void updateCartCount(boolean currentIsLogin) {
        // A logged-out user sees 0 even though cartCount still holds the earlier value.
        ShowCountUtils.updateCount(tvCartCount, false, true, currentIsLogin ? cartCount : 0);
    }

    /**
     * Loads immediately when connected. Otherwise it registers a one-shot receiver for
     * connectivity broadcasts that starts the load on the first broadcast with internet and then
     * unregisters itself; if the tab is hidden first, onHiddenChanged removes the receiver
     * instead.
     */
    private void loadDataWithNetworkCheck() {
        if (NetworkUtil.isConnectingInternet(getContext())) {
            loadDataInWellNetwork = true;
            showData(true);
        } else {
            if (connectivityRec == null) {
                LogUtils.d(TAG, "listen to net work change");
                connectivityRec = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (NetworkUtil.isConnectingInternet(context)) {
                            LogUtils.d(TAG, "net work change, is load " + loadDataInWellNetwork);
                            // Broadcasts can arrive more than once, so the flag check makes sure
                            // only the first connected one starts a load.
                            if (!loadDataInWellNetwork) {
                                loadDataInWellNetwork = true;
                                showData(true);
                                if (connectivityRec != null) {
                                    getContext().unregisterReceiver(connectivityRec);
                                    connectivityRec = null;
                                }
                            }
                        }
                    }
                };
                getContext().registerReceiver(connectivityRec, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
    }

    /**
     * Uses the size of the current account's roles list as the car count. With no user, or a null
     * or empty list, the no-car prompt is shown; otherwise the car summary panel is shown with
     * that number, and exactly one of the two panels is visible.
     */
    private void updateMyCar() {
        boolean hasCar = false;
        Account account = accountService.currentUser();
        if (account != null) {
            if (account.getRoles() != null && account.getRoles().size() > 0) {
                hasCar = true;
                tvCarAmount.setText(String.valueOf(account.getRoles().size()));
            }
        }
        llNoCar.setVisibility(hasCar ? View.GONE : View.VISIBLE);
        llCarCondition.setVisibility(hasCar ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the network calls on a background task and applies the results on the UI thread. The
     * cart count is fetched only for a logged-in user, and the home recommendation only when
     * loadRecommendation is true. Each call fails on its own: slot 0 of the returned array holds
     * the cart error and slot 1 the recommendation error, with null meaning the call succeeded or
     * was skipped, so one failure does not hide the other result.
     */
    private void showData(final boolean loadRecommendation) {
        showRefreshing();
        new ApiInvocationTask<String, String[]>(getActivity()) {
            @Override
            protected String[] doInBackgroundInternal(String... params) {
                String[] errMsgs = new String[2];
                if (accountService.currentUser() != null) {
                    try {
                        // Written from the background thread and read later on the UI thread by
                        // updateCartCount.
                        cartCount = productService.cartCount();
                    } catch (ApiInvocationException e) {
                        errMsgs[0] = e.getInvocationStatus().getMessage();
                    }
                }
                if (loadRecommendation) {
                    try {
                        recommendation = dataService.getHomeRecommendation();
                    } catch (ApiInvocationException e) {
                        errMsgs[1] = e.getInvocationStatus().getMessage();
                    }
                }
                return errMsgs;
            }

            @Override
            protected void onPostExecuteInternal(String[] errMsgs) {
                super.onPostExecuteInternal(errMsgs);
                hideRefreshing();
                // Login state is checked again here, since it may have changed while the request
                // was running.
                if (errMsgs[0] == null) {
                    updateCartCount(accountService.currentUser() != null);
                } else {
                    Toast.makeText(getContext(), errMsgs[0], Toast.LENGTH_SHORT).show();
                }
                // A null slot 1 also occurs when the recommendation was not requested, so
                // loadRecommendation is checked again before redrawing the sections.
                if (errMsgs[1] == null) {
                    if (loadRecommendation) {
                        updateRecommendation();
                    }
                } else {
                    Toast.makeText(getContext(), errMsgs[1], Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                hideRefreshing();
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * The state change is queued on the view with post rather than applied at once; the
     * isRefreshing check avoids queueing a change that is already in effect.
     */
    private void showRefreshing() {
        if (!srl.isRefreshing()) {
            srl.post(new Runnable() {
                @Override
                public void run() {
                    srl.setRefreshing(true);
                }
            });
        }
    }

    private void hideRefreshing() {
        if (srl.isRefreshing()) {
            srl.post(new Runnable() {
                @Override
                public void run() {
                    srl.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Rebuilds the four recommendation sections from the last fetched HomeRecommendation. Each
     * section is shown only when its part of the response is non-null and hidden otherwise, and a
     * null response hides all four. Sections with an empty or missing detail list still show, but
     * with a placeholder background.
     */
    private void updateRecommendation() {
        if (recommendation != null) {
            // 广告区
            HomeRecommendation.Banner banner = recommendation.getBanner();
            if (banner != null) {
                llBanner.setVisibility(View.VISIBLE);
                // Final so the click listener below can look up the tapped advert's open URL; ads
                // with an empty URL do nothing when tapped.
                final List<HomeRecommendation.Banner.Detail> details = banner.getDetails();
                List<String> imgUrls = new ArrayList<>();
                if (details != null && details.size() > 0) {
                    for (HomeRecommendation.Banner.Detail detail : details) {
                        imgUrls.add(detail.getImageUrl());
                    }
                    vpAd.setBackgroundResource(0);
                } else {
                    vpAd.setBackgroundResource(R.drawable.image_default);
                }
                HomeAdAdapter adAdapter = new HomeAdAdapter(getContext(), imgUrls, new HomeAdAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        String openUrl = details.get(position).getOpenUrl();
                        if (!TextUtils.isEmpty(openUrl)) {
                            CordovaWebActivity.openWeb(getContext(), openUrl);
                        }
                    }
                });
                vpAd.setAdapter(adAdapter);
                // Dots are rebuilt on each load so their number always matches the current
                // adverts: one gray dot per image, each adIndicatorDotSize square with the same
                // right margin.
                llAdIndicator.removeAllViews();
                View view;
                LinearLayout.LayoutParams layoutParams;
                for (int i = 0; i < adAdapter.getImgCount(); i++) {
                    view = new View(getContext());
                    layoutParams = new LinearLayout.LayoutParams(adIndicatorDotSize, adIndicatorDotSize);
                    layoutParams.rightMargin = adIndicatorDotSize;
                    view.setLayoutParams(layoutParams);
                    view.setBackgroundResource(R.drawable.shape_ad_indicator_bg_gray);
                    llAdIndicator.addView(view);
                }
                // Starts a hundred rounds into the pager so there is room to swipe back; with 3
                // images it starts at page 300, and updateAdIndicators maps that to dot 300 % 3 =
                // 0, the first one.
                vpAd.setCurrentItem(adAdapter.getImgCount() * 100);
            } else {
                llBanner.setVisibility(View.GONE);
            }

            // 精选推荐
            HomeRecommendation.Elite elite = recommendation.getElite();
            if (elite != null) {
                llEliteRecommend.setVisibility(View.VISIBLE);
                tvEliteTitle.setText(elite.getTitle());
                // Kept for the "more" link in onClick, which ignores taps while this is empty.
                eliteMoreUrl = elite.getMoreUrl();
                List<HomeRecommendation.Elite.Detail> details = elite.getDetails();
                if (details != null && details.size() > 0) {
                    rvEliteRecommend.setBackgroundResource(0);
                } else {
                    rvEliteRecommend.setBackgroundResource(R.drawable.image_default);
                }
                // The details list is passed as received, even when it is null or empty.
                EliteRecommendAdapter eliteRecommendAdapter = new EliteRecommendAdapter(details);
                rvEliteRecommend.setAdapter(eliteRecommendAdapter);
            } else {
                llEliteRecommend.setVisibility(View.GONE);
            }

            // 车主服务
            HomeRecommendation.CarService carService = recommendation.getCarService();
            if (carService != null) {
                llCarOwnerService.setVisibility(View.VISIBLE);
                // Puts the placeholder back and clears old bitmaps first, so images from a
                // previous load do not linger if a new load fails or has no image.
                ivCarOwnerService1.setBackgroundResource(R.drawable.image_default);
                ivCarOwnerService1.setImageBitmap(null);
                ivCarOwnerService2.setBackgroundResource(R.drawable.image_default);
                ivCarOwnerService2.setImageBitmap(null);
                ivCarOwnerService3.setBackgroundResource(R.drawable.image_default);
                ivCarOwnerService3.setImageBitmap(null);
                tvCarOwnerTitle.setText(carService.getTitle());
                HomeRecommendation.CarService.Detail detail = carService.getDetail();
                if (detail != null) {
                    if (!TextUtils.isEmpty(detail.getLeftImage())) {
                        ImageLoader.getInstance().displayImage(detail.getLeftImage(), ivCarOwnerService1,
                                displayImageOptions, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // The placeholder background is removed only after the image has
                                // actually loaded.
                                ivCarOwnerService1.setBackgroundResource(0);
                            }
                        });
                    }
                    // The open URL is stored even when its image is empty; onClick decides whether
                    // a tap opens anything.
                    carServiceUrl1 = detail.getLeftOpenUrl();
                    if (!TextUtils.isEmpty(detail.getRightUpImage())) {
                        ImageLoader.getInstance().displayImage(detail.getRightUpImage(), ivCarOwnerService2,
                                displayImageOptions, new SimpleImageLoadingListener(){
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        ivCarOwnerService2.setBackgroundResource(0);
                                    }
                                });
                    }
                    carServiceUrl2 = detail.getRightUpOpenUrl();
                    if (!TextUtils.isEmpty(detail.getRightDownImage())) {
                        ImageLoader.getInstance().displayImage(detail.getRightDownImage(), ivCarOwnerService3,
                                displayImageOptions, new SimpleImageLoadingListener(){
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        ivCarOwnerService3.setBackgroundResource(0);
                                    }
                                });
                    }
                    carServiceUrl3 = detail.getRightDownOpenUrl();
                } else {
                    // With no detail all three URLs are cleared, so taps on the placeholders do
                    // nothing.
                    carServiceUrl1 = null;
                    carServiceUrl2 = null;
                    carServiceUrl3 = null;
                }
            } else {
                llCarOwnerService.setVisibility(View.GONE);
            }

            // 特色推荐
            HomeRecommendation.Special special = recommendation.getSpecial();
            if (special != null) {
                llSpecialRecommend.setVisibility(View.VISIBLE);
                tvSpecialTitle.setText(special.getTitle());
                List<HomeRecommendation.Special.Detail> details = special.getDetails();
                if (details != null && details.size() > 0) {
                    rvSpecialRecommend.setBackgroundResource(0);
                } else {
                    rvSpecialRecommend.setBackgroundResource(R.drawable.image_default);
                }
                // The second argument is the screen width in pixels minus Utils.dip2px of 30; for
                // instance, on a 1080-pixel-wide screen where that conversion gives 90, the
                // adapter receives 990.
                SpecialRecommendAdapter specialRecommendAdapter = new SpecialRecommendAdapter(details,
                        getResources().getDisplayMetrics().widthPixels - Utils.dip2px(getContext(), 30));
                rvSpecialRecommend.setAdapter(specialRecommendAdapter);
            } else {
                llSpecialRecommend.setVisibility(View.GONE);
            }
        } else {
            llBanner.setVisibility(View.GONE);
            llEliteRecommend.setVisibility(View.GONE);
            llCarOwnerService.setVisibility(View.GONE);
            llSpecialRecommend.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the pager's running position onto a dot with modulo and makes that dot five times as
     * wide with the light background, while every other dot is reset to the square gray style.
     * With 5 dots and position 502, for example, dot 2 is highlighted.
     */
    private void updateAdIndicators(int selectedPosition) {
        int realPos = selectedPosition % llAdIndicator.getChildCount();
        View view;
        LinearLayout.LayoutParams layoutParams;
        for (int i = 0; i < llAdIndicator.getChildCount(); i++) {
            view = llAdIndicator.getChildAt(i);
            layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (i == realPos) {
                layoutParams.width = adIndicatorDotSize * 5;
                view.setBackgroundResource(R.drawable.shape_ad_indicator_bg_light);
            } else {
                layoutParams.width = adIndicatorDotSize;
                view.setBackgroundResource(R.drawable.shape_ad_indicator_bg_gray);
            }
            // Layout params are set again so the width change is applied.
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan:
                // Scanning needs a user. Without one it opens login with SCAN_LOGIN_REQ, and
                // onActivityResult starts the scanner only if login returns RESULT_OK.
                if (accountService.currentUser() == null) {
                    startActivityForResult(new Intent(getContext(), LoginActivity.class), SCAN_LOGIN_REQ);
                    return;
                }
                // The scan result comes back to this fragment's onActivityResult because the
                // integrator is bound to the fragment.
                IntentIntegrator.forSupportFragment(HomeFragment.this).setCaptureActivity(CustomScanActivity.class)
                        .initiateScan();
                break;
            case R.id.tv_search:
                CordovaWebActivity.openWeb(getContext(), Const.getSearchUrl(null));
                break;
            case R.id.fl_cart:
                LoginActivity.openLoginAfter(getContext(), CordovaWebActivity.getStartIntent(getContext(), Const.getCartUrl()));
                break;
            case R.id.iv_qpyx:
                MobclickAgent.onEvent(getContext(), "main_mall");
                CordovaWebActivity.openWeb(getContext(), Const.getShopUrl());
                break;
            case R.id.iv_qcwy:
            case R.id.ll_worries_free:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), WorriesFreeActivity.class));
                break;
            case R.id.iv_wbxf:
                MobclickAgent.onEvent(getContext(), "home_wbxf");
                CordovaWebActivity.openWeb(getContext(), Const.getMaintenancePioneerHome());
                break;
            case R.id.ll_add_car:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), BindDeviceActivity.class));
                break;
            case R.id.ll_car:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), BindManageActivity.class));
                break;
            case R.id.ll_fault:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), FailureAlertActivity.class));
                break;
            case R.id.ll_maintain:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), CarMaintenanceActivity.class));
                break;
            case R.id.ll_oil_wear_report:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), FuelConsumptionActivity.class));
                break;
            case R.id.ll_wbyy:
                LoginActivity.openLoginAfter(v.getContext(), CordovaWebActivity.getStartIntent(getContext(),
                        Const.getMaintenancePioneer()));
                break;
            case R.id.ll_service_net:
                startActivity(new Intent(getContext(), ServiceSearchingBaiduActivity.class));
                break;
            case R.id.ll_more_service:
            case R.id.tv_car_owner_service_more:
                startActivity(new Intent(getContext(), ServiceActivity.class));
                break;
            case R.id.tv_elite_recommend_more:
                if (!TextUtils.isEmpty(eliteMoreUrl)) {
                    MobclickAgent.onEvent(getContext(), "home_elite_recommend");
                    CordovaWebActivity.openWeb(getContext(), eliteMoreUrl);
                }
                break;
            // The three car-service images open the URLs stored by updateRecommendation, and do
            // nothing while a URL is null or empty.
            case R.id.iv_car_owner_service_1:
                if (!TextUtils.isEmpty(carServiceUrl1)) {
                    CordovaWebActivity.openWeb(getContext(), carServiceUrl1);
                }
                break;
            case R.id.iv_car_owner_service_2:
                if (!TextUtils.isEmpty(carServiceUrl2)) {
                    CordovaWebActivity.openWeb(getContext(), carServiceUrl2);
                }
                break;
            case R.id.iv_car_owner_service_3:
                if (!TextUtils.isEmpty(carServiceUrl3)) {
                    CordovaWebActivity.openWeb(getContext(), carServiceUrl3);
                }
                break;
            case R.id.fl_message:
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), NotificationCenterActivity2.class));
        }
    }

    @Override
    public void onLogout() {
        updateCartCount(false);
        updateMyCar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The integrator returns null for request codes that are not its own, which is how a scan
        // result is told apart from the login result below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // 处理扫描结果
            if (scanResult.getContents() == null) {
                Toast.makeText(getActivity(), "内容为空", Toast.LENGTH_LONG).show();
            } else {
                String content = scanResult.getContents();
                // The scanned text is handed to Const.getScanResultUrl, and the resulting page
                // opens in the web activity.
                CordovaWebActivity.openWeb(getContext(), Const.getScanResultUrl(content));
            }
        } else if (requestCode == SCAN_LOGIN_REQ && resultCode == Activity.RESULT_OK) {
            IntentIntegrator.forSupportFragment(HomeFragment.this).setCaptureActivity(CustomScanActivity.class)
                    .initiateScan();
        }
    }
}
