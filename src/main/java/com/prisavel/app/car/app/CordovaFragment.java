/*
 * Hosts a Cordova web app inside a tab fragment. It builds a SystemWebView with a fixed set of
 * plugins, loads mMainUrl, and surrounds it with an optional header, a progress bar and a floating
 * button bar that collapses and expands by animation. Page events go through MyWebViewClient,
 * which turns tel: links into a call dialog and toggles the header on finished pages, and through
 * MyWebChromeClient, which drives progress and file choosers. Activity results reach plugins and
 * file-chooser callbacks through CordovaInterfaceImpl, which holds one pending callback that
 * onActivityResult forwards to. resetMainUrl only marks the page for rebuilding; the web view is
 * recreated the next time the fragment is shown, and downloads are handed to an external browser.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.util.File2Util;
import com.prisavel.app.car.util.ShowCountUtils;
import com.prisavel.app.car.util.ViewUtil;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;
import com.briralix.plugin.AppInfoPlugin;
import com.briralix.plugin.CommonPlugin;
import com.briralix.plugin.MotionPlugin;
import com.briralix.plugin.QCodePlugin;
import com.briralix.plugin.SEPayPlugin;
import com.briralix.plugin.SharePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * One instance handles the header and floating-button clicks, the web view's download requests and
 * the host activity's logout notification.
 */
public class CordovaFragment extends TabFragment implements View.OnClickListener,
        DownloadListener, Main3Activity.OnLogoutListener {

    /**
     * Bundle keys for the two flags that newInstance stores and onCreate reads back.
     */
    private static final String ARG_NEED_HEADER = "need_header";
    private static final String ARG_NEED_BTN = "need_btn";

    /**
     * Read in onCreate; when false, onPageFinished never touches the header's visibility.
     */
    private boolean mNeedHeader;
    private boolean mNeedBtn;

    /**
     * All four web view objects are replaced on every initWebView call; cordovaInterface is only
     * replaced when the new CordovaWebViewImpl reports it is not initialized.
     */
    private CordovaWebView cordovaWebView;
    private CordovaInterfaceImpl cordovaInterface;
    private SystemWebView systemWebView;
    private SystemWebViewEngine systemWebViewEngine;

    private TextView tvMessageCount;
    private RelativeLayout rlHeader;
    private ProgressBar progressBar;
    private LinearLayout llFloating;
    private LinearLayout llFloatBtn;
    private ImageView ivExpand;
    /**
     * Full width of the floating bar, captured once after the first layout; the collapse animation
     * scales between 0 and this value.
     */
    private int llFloatWidth;
    /**
     * The same LayoutParams object attached to llFloatBtn; the animator writes its width directly
     * and then requests layout.
     */
    private ViewGroup.LayoutParams floatBtnParams;
    /**
     * True while the bar is shown at full width; it flips only on the animation's final frame.
     */
    private boolean isFloatExpand = true;

    private FrameLayout flWebView;

    /**
     * Set only by resetMainUrl, already decorated by Const.addIdAndType.
     */
    private String mMainUrl;
    /**
     * Set by resetMainUrl and consumed by onHiddenChanged, which rebuilds the web view once and
     * clears it.
     */
    private boolean reload;

    /**
     * Holds the tel: URL between the confirm dialog and the permission callback that places the
     * call.
     */
    private String tel;

    private FloatingButtonListener floatingButtonListener;

    /**
     * Passes a null listener, so this overload also sets isFloatting to false.
     */
    public static CordovaFragment newInstance(boolean needHeader, boolean needBtn) {
        return newInstance(needHeader, needBtn, null);
    }

    /**
     * Static, so it is shared by every instance: the most recent newInstance call decides whether
     * the floating bar is hidden when any instance builds its view.
     */
    private static boolean isFloatting = true;

    /**
     * The listener is kept in a field rather than in the arguments Bundle, so only the two flags
     * are stored as arguments.
     */
    public static CordovaFragment newInstance(boolean needHeader, boolean needBtn, FloatingButtonListener floatingButtonListener) {
        CordovaFragment fragment = new CordovaFragment();
        if (floatingButtonListener != null) {
            fragment.floatingButtonListener = floatingButtonListener;
            isFloatting = true;
        } else {
            isFloatting = false;
        }
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEED_HEADER, needHeader);
        args.putBoolean(ARG_NEED_BTN, needBtn);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does not load anything now; the new URL takes effect the next time onHiddenChanged reports
     * the fragment as shown.
     */
    public void resetMainUrl(String mainUrl) {
        mMainUrl = Const.addIdAndType(mainUrl);
        reload = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both flags keep their default of false, so the header is never updated
        // and the button bar is hidden.
        if (getArguments() != null) {
            mNeedHeader = getArguments().getBoolean(ARG_NEED_HEADER);
            mNeedBtn = getArguments().getBoolean(ARG_NEED_BTN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getAndInitView(inflater, container, R.layout.fragment_cordova);
        return view;
    }

    /**
     * Views are looked up before initWebView runs, because the web view is added to flWebView and
     * the chrome client writes to progressBar.
     */
    @Override
    protected void initView() {
        rlHeader = mRootView.findViewById(R.id.rl_header);
        mRootView.findViewById(R.id.iv_setting).setOnClickListener(this);
        mRootView.findViewById(R.id.fl_message).setOnClickListener(this);
        tvMessageCount = mRootView.findViewById(R.id.tv_message_count);

        // The bar stays visible only if mNeedBtn is true here and isFloatting does not hide it
        // again below.
        mRootView.findViewById(R.id.ll_floating).setVisibility(mNeedBtn ? View.VISIBLE : View.GONE);

        // loading webview page
        progressBar = mRootView.findViewById(R.id.progress_bar);
        // Matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);

        llFloatBtn = mRootView.findViewById(R.id.ll_float_btn);
        llFloating = mRootView.findViewById(R.id.ll_floating);

        if (!isFloatting) {
            llFloating.setVisibility(View.GONE);
        }

        // Guarantees a non-null params object, because the expand/collapse animator writes
        // floatBtnParams.width on every frame.
        floatBtnParams = llFloatBtn.getLayoutParams();
        if (floatBtnParams == null) {
            floatBtnParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llFloatBtn.setLayoutParams(floatBtnParams);
        }

        llFloatBtn.setOnClickListener(this);

        ivExpand = mRootView.findViewById(R.id.iv_expand);
        // Waits for the first layout so the bar has a real width, then removes itself so later
        // widths set by the animation do not overwrite the full width.
        ivExpand.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llFloatWidth = llFloatBtn.getWidth();
                ivExpand.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        ivExpand.setOnClickListener(this);
        // iv_member_center, iv_back and iv_home are handled in onClick alongside the other ids.
        ViewUtil.setClickListenerById(mRootView, this, R.id.iv_member_center, R.id.iv_back, R.id.iv_home);

        flWebView = mRootView.findViewById(R.id.fl_web_view);

        initWebView();
    }

    /**
     * Every call creates new plugin instances, a new SystemWebView, engine and CordovaWebViewImpl,
     * and then loads mMainUrl into them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
        pluginEntries.add(new PluginEntry("CommonPlugin", new CommonPlugin()));
        pluginEntries.add(new PluginEntry("SharePlugin", new SharePlugin()));
        pluginEntries.add(new PluginEntry("QCodePlugin", new QCodePlugin()));
        pluginEntries.add(new PluginEntry("SEPayPlugin", new SEPayPlugin()));

        pluginEntries.add(new PluginEntry("AppInfo", new AppInfoPlugin()));
        pluginEntries.add(new PluginEntry("MotionPlugin", new MotionPlugin()));

        systemWebView = new SystemWebView(getContext());
        systemWebView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clears the container so a rebuilt web view replaces the previous one instead of stacking
        // on top of it.
        flWebView.removeAllViews();
        flWebView.addView(systemWebView);
        // The engine must wrap systemWebView before the clients are created, because both client
        // constructors take the engine.
        systemWebViewEngine = new SystemWebViewEngine(systemWebView);
        systemWebView.setWebViewClient(new MyWebViewClient(systemWebViewEngine));
        systemWebView.setWebChromeClient(new MyWebChromeClient(systemWebViewEngine));

        WebSettings settings = systemWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        systemWebView.setDownloadListener(this);

        cordovaWebView = new CordovaWebViewImpl(systemWebViewEngine);
        if (!cordovaWebView.isInitialized()) {
            cordovaInterface = new CordovaInterfaceImpl(getActivity());
            cordovaWebView.init(cordovaInterface, pluginEntries, new CordovaPreferences());
        }

        // 如果更新了应用或者更新了市场，则清除页面缓存
        String spName = "module";
        SharedPreferences sp = MySharedPreferences.getSharedPreferences(AndroidApplication.getContext(), spName);
        boolean ynUpdate = sp.getBoolean("ynUpdate", false);
        boolean marketUpdate = sp.getBoolean("marketUpdate", false);
        if (ynUpdate || marketUpdate) {
            cordovaWebView.clearCache();

            // The flags are reset after clearing, so the cache is cleared once per update rather
            // than on every rebuild; apply writes asynchronously.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("ynUpdate", false);
            editor.putBoolean("marketUpdate", false);
            editor.apply();
        }

        // mMainUrl comes only from resetMainUrl.
        cordovaWebView.loadUrl(mMainUrl);
    }

    /**
     * Intentionally empty; loading happens in initWebView.
     */
    @Override
    protected void loadData() {

    }

    /**
     * Acts only when the fragment becomes visible: marks HomeFragment.accessShop, rebuilds the web
     * view if resetMainUrl asked for it, and refreshes the message badge.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            HomeFragment.accessShop = true;

            if (reload) {
                // Cleared before rebuilding, so repeated show events after one resetMainUrl
                // rebuild only once.
                reload = false;

                initWebView();
                // Unlike onPageFinished, this call is not gated by mNeedHeader.
                updateHeader(mMainUrl);
            }

            ShowCountUtils.updateMessageCount(tvMessageCount, true, true);
        }
    }

    /**
     * Shows the header only on the profile route. For example,
     * ".../static/YN/H5/index.html#/main/profile" shows it, while
     * ".../static/YN/H5/index.html#/main/profile?x=1" hides it because endsWith fails; an empty or
     * null url hides it.
     */
    private void updateHeader(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("/static/YN/H5/index.html")
                && url.endsWith("#/main/profile")) {
            rlHeader.setVisibility(View.VISIBLE);
        } else {
            rlHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_expand:
                // 折叠或展开悬浮按钮
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.setDuration(300);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        // With llFloatWidth 200 and value 0.25, collapsing gives 200 - 50 = 150
                        // and expanding gives 50; at value 1 the width is 0 or 200.
                        floatBtnParams.width = isFloatExpand ? llFloatWidth - (int) (llFloatWidth * value) : (int) (llFloatWidth * value);
                        llFloatBtn.requestLayout();

                        // On the final frame the icon is swapped and isFloatExpand flips, so the
                        // next tap runs the opposite direction.
                        if (value == 1) {
                            if (isFloatExpand) {
                                ivExpand.setImageResource(R.drawable.ic_mall_float_btn_open);
                                isFloatExpand = false;
                            } else {
                                ivExpand.setImageResource(R.drawable.ic_mall_float_btn_close);
                                isFloatExpand = true;
                            }
                        }
                    }
                });

                valueAnimator.start();
                break;
            case R.id.iv_back:
                // The listener learns whether the web view handled the back step itself by going
                // back in its history.
                boolean consume = onGoBackClick();
                if (floatingButtonListener != null) {
                    floatingButtonListener.onBackClick(consume);
                }
                break;
            case R.id.iv_setting:
                startActivity(new Intent(getContext(), SettingActivity.class));
                break;
            case R.id.iv_member_center:
                // The listener gets the first chance; only when there is none, or it returns
                // false, is the decorated member-center URL loaded into the current web view.
                if (floatingButtonListener == null || !floatingButtonListener.onMeClick()) {
                    String url = Const.addIdAndType(Const.getMemberCenterUrl());
                    cordovaWebView.loadUrl(url);
                }
                break;
            case R.id.iv_home:
                Intent intent = new Intent(getContext(), Main3Activity.class);
                // Returns to Main3Activity with CLEAR_TOP, and the goHomeFragment extra is set for
                // that activity to read.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("goHomeFragment", true);
                getContext().startActivity(intent);
                break;
            case R.id.fl_message:
                Intent notificationIntent = new Intent(v.getContext(), NotificationCenterActivity2.class);
                LoginActivity.openLoginAfter(v.getContext(), notificationIntent);
                break;
        }
    }

    /**
     * Returns true only when a web view exists and has history to go back to, after stepping back
     * one page.
     */
    public boolean onGoBackClick() {
        boolean consume = false;
        if (systemWebView != null && systemWebView.canGoBack()) {
            systemWebView.goBack();
            consume = true;
        }
        return consume;
    }

    @Override
    public void onLogout() {
        // Skipped when the fragment is not attached; the fields still reference the removed web
        // view until initWebView builds a new one.
        if (isAdded()) {
            flWebView.removeAllViews();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards to whichever callback was last registered through CordovaInterfaceImpl; the
        // slot is not cleared afterwards, so a later result reaches the same callback.
        if (cordovaInterface != null && cordovaInterface.activityResultCallback != null) {
            cordovaInterface.activityResultCallback.onActivityResult(
                    requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        // 此处不开启下载线程, 交给第三方浏览器去下载
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Opens a chooser only if some activity can handle ACTION_VIEW for the URL; the other
        // download parameters are ignored.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "请选择浏览器打开"));
        } else {
            Toast.makeText(getContext(), "请安装浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the URL for onPermissionsSuccess and shows only the number part, so "tel:12345" is
     * displayed as "12345"; the positive button requests CALL_PHONE and cancelling does nothing.
     */
    private void callTel(String tel) {
        this.tel = tel;

        new AlertDialog.Builder(getContext())
                .setMessage(Uri.parse(tel).getSchemeSpecificPart())
                .setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(Manifest.permission.CALL_PHONE);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Ignores requestCode and dials the stored tel URL; ACTION_CALL places the call without a
     * dialer confirmation step.
     */
    @Override
    public void onPermissionsSuccess(int requestCode) {
        Intent call = new Intent(Intent.ACTION_CALL);
        call.setData(Uri.parse(tel));
        startActivity(call);
    }

    /**
     * Adds header updates and tel: handling on top of Cordova's own client behaviour.
     */
    public class MyWebViewClient extends SystemWebViewClient {

        MyWebViewClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Header visibility follows the URL of each finished page only when the fragment was
            // created with the header enabled.
            if (mNeedHeader) {
                updateHeader(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverrideUrlLoading;
            // tel: links are handled by the app and return true so the web view does not load
            // them; every other URL returns false and loads normally.
            if (url.startsWith("tel:")) {
                callTel(url);
                shouldOverrideUrlLoading = true;
            } else {
                shouldOverrideUrlLoading = false;
            }

            return shouldOverrideUrlLoading;
        }
    }

    /**
     * Request codes for the camera and gallery intents; the result callbacks below do not inspect
     * them.
     */
    private static final int REQUEST_CODE_TAKE_IMAGE = 5172;
    private static final int REQUEST_CODE_PICK_IMAGE = 5173;

    /**
     * Adds logging, progress display and a camera-or-gallery dialog for file inputs to Cordova's
     * chrome client.
     */
    public class MyWebChromeClient extends SystemWebChromeClient {

        MyWebChromeClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);

            Log.d("javascript", "message" + message + " " + lineNumber + " sourceId: " + sourceID);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        /**
         * super is not called; the bar is visible for any value below 100 and hidden at exactly
         * 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Older single-file chooser entry point. The custom dialog is used only when capture is
         * "camera" or "*", and each of its outcomes answers uploadMsg, with null on cancel, an
         * unknown item or a missing activity.
         */
        @Override
        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, String capture) {
            if ("camera".equals(capture) || "*".equals(capture)) {
                showPickImageTypeDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // 0 拍照
                                final Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // File name is image_ plus the current time in milliseconds plus
                                // .png, under File2Util.getBasePath().
                                File imgFile = new File(File2Util.getBasePath() + "/image_" + System.currentTimeMillis() + ".png");
                                final Uri imgUri = Uri.fromFile(imgFile);// intent加入图片的URI
                                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

                                try {
                                    cordovaInterface.startActivityForResult(new CordovaPlugin() {
                                        @TargetApi(21)
                                        @Override
                                        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                                            // The camera writes to the EXTRA_OUTPUT Uri, so the
                                            // result is that pre-chosen Uri and the returned
                                            // intent is not read.
                                            Uri result = null;
                                            if (resultCode == Activity.RESULT_OK) {
                                                result = imgUri;
                                            }
                                            Log.d("SystemWebChromeClient", "Receive file chooser URL: " + result);
                                            uploadMsg.onReceiveValue(result);
                                        }
                                    }, takeIntent, REQUEST_CODE_TAKE_IMAGE);
                                } catch (ActivityNotFoundException e) {
                                    Log.w("No activity found", e);
                                    uploadMsg.onReceiveValue(null);
                                }
                                break;
                            case 1: // 1 相册选取
                                final Intent pickIntent = new Intent(Intent.ACTION_PICK);
                                // acceptType is passed unchanged as the MIME type filter over
                                // external images.
                                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, acceptType);

                                try {
                                    cordovaInterface.startActivityForResult(new CordovaPlugin() {
                                        @TargetApi(21)
                                        @Override
                                        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                                            Uri data = null;
                                            // The picked item's Uri comes from the returned
                                            // intent; a null intent or a non-OK result yields
                                            // null.
                                            if (intent != null && resultCode == Activity.RESULT_OK) {
                                                data = intent.getData();
                                            }
                                            Log.d("SystemWebChromeClient", "Receive file chooser URL: " + data);
                                            uploadMsg.onReceiveValue(data);
                                        }
                                    }, pickIntent, REQUEST_CODE_PICK_IMAGE);
                                } catch (ActivityNotFoundException e) {
                                    Log.w("No activity found", e);
                                    uploadMsg.onReceiveValue(null);
                                }
                                break;
                            default:
                                uploadMsg.onReceiveValue(null);
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        uploadMsg.onReceiveValue(null);
                    }
                });
            } else {
                super.openFileChooser(uploadMsg, acceptType, capture);
            }
        }

        /**
         * Newer multi-file entry point. With capture enabled it shows the dialog and returns true,
         * taking ownership of filePathsCallback; otherwise Cordova's default chooser decides.
         */
        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathsCallback,
                                         final FileChooserParams fileChooserParams) {
            boolean onShowFileChooser;
            if (fileChooserParams.isCaptureEnabled()) {
                showPickImageTypeDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // 0 拍照
                                Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File imgFile = new File(File2Util.getBasePath() + "/image_" + System.currentTimeMillis() + ".png");

                                final Uri imgUri;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    imgUri = Uri.fromFile(imgFile);
                                } else {
                                    // The authority is the package name plus ".FileProvider", so
                                    // package "a.b" gives "a.b.FileProvider".
                                    imgUri = FileProvider.getUriForFile(getContext(),
                                            getContext().getPackageName() + ".FileProvider", imgFile);// Android 7.0以上需通过FileProvider提供URI
                                }
                                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri); // intent加入图片的URI
                                try {
                                    cordovaInterface.startActivityForResult(new CordovaPlugin() {
                                        @TargetApi(21)
                                        @Override
                                        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                                            Uri[] result = null;
                                            if (resultCode == Activity.RESULT_OK) {
                                                result = new Uri[]{imgUri};
                                            }
                                            Log.d("SystemWebChromeClient", "Receive file chooser URL: " + result);
                                            filePathsCallback.onReceiveValue(result);
                                        }
                                    }, takeIntent, REQUEST_CODE_TAKE_IMAGE);
                                } catch (ActivityNotFoundException e) {
                                    Log.w("No activity found", e);
                                    filePathsCallback.onReceiveValue(null);
                                }
                                break;
                            case 1: // 1 相册选取
                                Intent pickIntent = new Intent(Intent.ACTION_PICK);

                                // Joins the accept types with commas and drops the trailing one,
                                // so {"image/png", "image/jpeg"} becomes "image/png,image/jpeg"; a
                                // null or empty array leaves an empty string.
                                StringBuilder acceptType = new StringBuilder();
                                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                                if (acceptTypes != null && acceptTypes.length > 0) {
                                    for (String type : acceptTypes) {
                                        acceptType.append(type).append(",");
                                    }
                                    acceptType.deleteCharAt(acceptType.length() - 1);
                                }

                                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, acceptType.toString());

                                try {
                                    cordovaInterface.startActivityForResult(new CordovaPlugin() {
                                        @TargetApi(21)
                                        @Override
                                        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                                            // parseResult turns the result code and intent into
                                            // the Uri array, giving null for a cancelled pick.
                                            Uri[] result = FileChooserParams.parseResult(resultCode, intent);
                                            Log.d("SystemWebChromeClient", "Receive file chooser URL: " + result);
                                            filePathsCallback.onReceiveValue(result);
                                        }
                                    }, pickIntent, REQUEST_CODE_PICK_IMAGE);
                                } catch (ActivityNotFoundException e) {
                                    Log.w("No activity found", e);
                                    filePathsCallback.onReceiveValue(null);
                                }
                                break;
                            default:
                                filePathsCallback.onReceiveValue(null);
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        filePathsCallback.onReceiveValue(null);
                    }
                });

                // Returning true tells the WebView that filePathsCallback will be answered by this
                // code.
                onShowFileChooser = true;
            } else {
                onShowFileChooser = super.onShowFileChooser(webView, filePathsCallback, fileChooserParams);
            }
            return onShowFileChooser;
        }
    }

    /**
     * Item index 0 is take photo and 1 is gallery, matching the case numbers in both chooser
     * switches; the cancel listener fires when the dialog is dismissed without picking an item.
     */
    private void showPickImageTypeDialog(DialogInterface.OnClickListener onItemClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        String[] pickTypeList = {"拍照", "相册"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(pickTypeList, onItemClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Minimal CordovaInterface backed by the fragment. It has a single activityResultCallback
     * slot, so each startActivityForResult replaces the previous pending callback.
     */
    class CordovaInterfaceImpl implements CordovaInterface {

        /**
         * Cached pool created per interface instance and handed to plugins through getThreadPool.
         */
        private final ExecutorService threadPool = Executors.newCachedThreadPool();
        private Activity activity;
        /**
         * Package-private so the fragment's onActivityResult can read and invoke it.
         */
        CordovaPlugin activityResultCallback;

        CordovaInterfaceImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            activityResultCallback = command;
            // Starts the intent on the fragment, so the result comes back to
            // CordovaFragment.onActivityResult, which forwards it to the stored callback.
            CordovaFragment.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void setActivityResultCallback(CordovaPlugin plugin) {
            activityResultCallback = plugin;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        /**
         * Every message returns null.
         */
        @Override
        public Object onMessage(String id, Object data) {
            return null;
        }

        @Override
        public ExecutorService getThreadPool() {
            return threadPool;
        }

        /**
         * Reports every permission as not granted, and the two request methods below do nothing,
         * so no permission result is delivered to the requesting plugin.
         */
        @Override
        public boolean hasPermission(String permission) {
            return false;
        }

        @Override
        public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

        }

        @Override
        public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

        }
    }

    /**
     * onBackClick receives whether the web view went back itself; onMeClick returns true to stop
     * the default member-center page from loading.
     */
    public interface FloatingButtonListener {
        void onBackClick(boolean consume);

        boolean onMeClick();
    }
}
