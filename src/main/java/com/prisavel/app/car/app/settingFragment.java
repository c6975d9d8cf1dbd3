/*
 * Runs the settings tab: it shows the installed version and sends taps on its rows to the password
 * change (behind a login), a version check, the privacy policy page or logout. The version check
 * runs on an ApiInvocationTask, shows the latest version code, caches it in the "link_pref" shared
 * preferences, and then either opens an update dialog that hands the VersionInfo to
 * SystemMsgService or shows a toast with the installed version. pkgInfo is loaded once in onCreate
 * and read later by initView and by the version-check callbacks, so onCreate must have run first.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.SystemMsgService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class settingFragment extends TabFragment implements View.OnClickListener, Main3Activity.OnLogoutListener {
    private static final String ARG_NEED_HEADER = "need_header";
    private static final String ARG_NEED_BTN = "need_btn";
    private static final int REQUEST_CODE_TAKE_IMAGE = 0x1434;  //照相
    private static final int REQUEST_CODE_PICK_IMAGE = 0x1434 + 1; // 从本地相册取照片

    private String mMainUrl;
    private boolean mNeedHeader;
    private boolean mNeedBtn;
    /**
     * Set only through the three-argument newInstance; it lives in this field rather than in the
     * arguments Bundle, so unlike the two flags it is not carried in the fragment's arguments.
     */
    private FloatingButtonListener floatingButtonListener;
    private ProgressBar progressBar;
    private LinearLayout llFloatBtn;
    private FrameLayout flWebView;
    private RelativeLayout rlHeader;
    private CordovaWebView cordovaWebView;
    private SystemWebView systemWebView;
    private SystemWebViewEngine systemWebViewEngine;
    private ViewGroup.LayoutParams floatBtnParams;
    private ImageView ivExpand;

    private int llFloatWidth;
    private boolean isFloatExpand = true;
    private boolean reload;
    private TextView tvCurrentVersion;
    private TextView tvLastVersion;
    private TextView tvMessageCount;
    /**
     * Stays null when the package lookup in onCreate fails.
     */
    private PackageInfo pkgInfo = null;


    /**
     * Passes a null listener, so floatingButtonListener stays null for fragments built this way.
     */
    public static settingFragment newInstance(boolean needHeader, boolean needBtn) {
        return newInstance(needHeader, needBtn, null);
    }

    /**
     * The header and button flags go into the arguments Bundle so that onCreate can read them
     * back, while the listener is assigned straight to the new instance.
     */
    public static settingFragment newInstance(boolean needHeader, boolean needBtn,
                                                    FloatingButtonListener floatingButtonListener) {
        settingFragment fragment = new settingFragment();
        fragment.floatingButtonListener = floatingButtonListener;
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEED_HEADER, needHeader);
        args.putBoolean(ARG_NEED_BTN, needBtn);
        fragment.setArguments(args);
        return fragment;
    }

    public void resetMainUrl(String mainUrl) {
        mMainUrl = Const.addIdAndType(mainUrl);
        reload = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both flags keep their default false.
        if (getArguments() != null) {
            mNeedHeader = getArguments().getBoolean(ARG_NEED_HEADER);
            mNeedBtn = getArguments().getBoolean(ARG_NEED_BTN);
        }
        // Looks up this app's own package (flags 0) to read its versionName; on
        // NameNotFoundException the trace is printed and pkgInfo remains null.
        try {
            pkgInfo = getActivity()
                    .getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation of fragment_setting is left to the base class's getAndInitView; initView reads
        // its controls from mRootView.
        return getAndInitView(inflater, container, R.layout.fragment_setting);
    }


    /**
     * 初始化界面控件.
     */
    @Override
    protected void initView() {
        rlHeader =  mRootView.findViewById(R.id.rl_header);
        rlHeader = mRootView.findViewById(R.id.rl_header);

        /*更新版本号信息*/
        tvLastVersion = mRootView.findViewById(R.id.tv_last_version);


        /*设置点击事件*/
        mRootView.findViewById(R.id.rl_change_password).setOnClickListener(this);
        // All four rows share this fragment as their listener, and onClick tells them apart by
        // view id.
        mRootView.findViewById(R.id.rl_update_version).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_policy).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_logout).setOnClickListener(this);

        /*更新版本号信息*/
        tvLastVersion = mRootView.findViewById(R.id.tv_last_version);
        tvCurrentVersion = mRootView.findViewById(R.id.tv_current_version);
        // The current-version label is set only when the lookup succeeded; for a versionName of
        // "2.1.0" it reads "当前版本 v2.1.0".
        if (pkgInfo != null) {
            tvCurrentVersion.setText(String.format(Locale.CHINA, "当前版本 v%s", pkgInfo.versionName));
        }
    }

    @Override
    protected void loadData() {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_change_password:
                // The ChangePwdActivity intent is handed to LoginActivity.openLoginAfter instead
                // of being started directly.
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), ChangePwdActivity.class));

                break;

            case R.id.rl_update_version:
                checkLatestVersionInfo();
                break;

            case R.id.btn_logout:
                 // The account service logs out first, then the toast is shown, then
                 // backToMainActivity is called with the flags true, false, false.
                 AndroidApplication.getApplication().getService(AccountService.class).logout(getActivity(), false);
          Toast.makeText(getContext(), "已退出登录", Toast.LENGTH_SHORT).show();
                 AndroidApplication.backToMainActivity(getContext(), true, false, false);
                break;

            case R.id.rl_policy:
                // The privacy policy opens in CordovaWebActivity at the URL from
                // Const.getSecretPolicyUrl().
                CordovaWebActivity.openWeb(getContext(), Const.getSecretPolicyUrl());
                break;

            default:
                break;
        }

    }

    private void checkLatestVersionInfo() {
        // The lookup runs in doInBackgroundInternal and the UI is updated in
        // onPostExecuteInternal; the task is started with the single argument "1".
        new ApiInvocationTask<String, VersionInfo>(getActivity()) {
            @Override
            protected VersionInfo doInBackgroundInternal(String... params) {
                // params[0] is the "1" passed to execute, forwarded unchanged to
                // DataService.getLatestVersionInfo.
                return AndroidApplication.getApplication().getService(DataService.class).getLatestVersionInfo(params[0]);
            }
            @Override
            protected void onPostExecuteInternal(VersionInfo result) {
                // A null result is handled like a reply with no newer version: only the toast with
                // the installed version appears.
                if (result != null)
                    {
                        tvLastVersion.setText(String.format(Locale.CHINA, "最新版本 %s", result.getVersionCode()));
                        // The latest version code is cached under "pref_last_update_version" in
                        // the "link_pref" preferences, and it is written only when it differs from
                        // the stored value; for example a stored "" and a remote "2.0" cause a
                        // write, while a stored "2.0" does not.
                        SharedPreferences sp = MySharedPreferences.getSharedPreferences(getContext(), "link_pref");
                        String spVersion = sp.getString("pref_last_update_version", "");
                        if (spVersion != null && !spVersion.equals(result.getVersionCode())) {
                            MySharedPreferences.preferencesCommit(
                                    sp.edit().putString("pref_last_update_version", result.getVersionCode()));
                        }
                        // The update dialog appears only when Utils.versionCompare returns true
                        // for the remote code compared with the installed versionName; otherwise
                        // the toast reports the installed version, such as "当前已是最新版本(v2.1.0)".
                        if (Utils.versionCompare(result.getVersionCode(),pkgInfo.versionName))
                        {
                            showVersionInfo(result);
                        }
                        else {
                            Toast.makeText(getContext(), "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                    Toast.makeText(getContext(), "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT).show();
                    }
                // The base class's post-execute handling runs after this fragment's own UI
                // updates.
                super.onPostExecuteInternal(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // A failed invocation shows the same installed-version toast as a null result, and
                // no dialog appears.
                Toast.makeText(getContext(), "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT).show();
            }
        }.execute("1");
    }
    public void showVersionInfo(final VersionInfo updateVersion) {
        // The dialog content is inflated without a parent because it is attached later through
        // setContentView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.downloaddialog, null, false);
        final Dialog updateDialog;
        TextView text_title = view.findViewById(R.id.download_title);
        text_title.setText(String.format(Locale.CHINA, "发现更新版本(%s)", updateVersion.getVersionCode()));
        final String desc = updateVersion.getVersionDesc();
        if (desc != null) {
            TextView textView = view.findViewById(R.id.text_view);
            // Literal two-character "\n" sequences in the server description become real line
            // breaks; "a\nb" as sent shows on two lines.
            textView.setText(desc.replace("\\n", "\n"));
        }
        Button btn_download = view.findViewById(R.id.download);
        Button btn_cancel = view.findViewById(R.id.cancel);
        // The dialog is shown before the button listeners are attached; both buttons close it.
        updateDialog = new Dialog(getContext(), R.style.NobackDialog);
        updateDialog.setContentView(view);
        updateDialog.show();
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("btn_download", "onClick:btn_download ");
                  // 下载更新
                  Intent service = new Intent(getActivity(),SystemMsgService.class);
                  // The VersionInfo travels as the "data" extra, so this putExtra overload
                  // requires it to be Serializable or Parcelable.
                  service.putExtra("data",updateVersion); // 数据可在service中intent获取
                  getActivity().startService(service);// 启动service
                  // The dialog closes only after the service start request has been made.
                  updateDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
    }
    /**
     * 判断是否可以返回
     *
     * @return 可以返回返回true; 否则，返回false
     */
    public boolean onGoBackClick() {
        // Returns true only after systemWebView exists, has history and has been told to go back;
        // in every other case nothing moves and false is returned.
        boolean flag = false;
        if (systemWebView != null && systemWebView.canGoBack()) {
            flag = true;
            systemWebView.goBack();
        }
        return flag;
    }

    @Override
    public void onLogout() {
        if (isAdded()) {}
    }

    /**
     * 接口，按钮点击回调
     */
    public interface FloatingButtonListener {
        /**
         * 我的按钮点击回调
         *
         * @return 是否已处理
         */
        boolean onMeClick();

        /**
         * 返回按钮点击回调
         *
         * @param ifCanGoBack WebView是否能返回上级
         */
        void onBackClick(boolean ifCanGoBack);
    }

}
