/*
 * Shows a list of notification categories, and each time it becomes visible it checks for a
 * logged-in user, showing the CheckLoginView login prompt when there is none. The header and
 * button flags come from the arguments Bundle written by newInstance and read in onCreate. Taps on
 * the five category rows open either a dedicated activity or NotificationListActivity with a
 * numeric type. The isgotoActivity flag, set during a login attempt, decides whether backing out
 * of the prompt finishes the host activity.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MyAccountFragment extends TabFragment implements View.OnClickListener,Main3Activity.OnLogoutListener {
    private static final String ARG_NEED_HEADER = "need_header";
    private static final String ARG_NEED_BTN = "need_btn";

    public static final String PLATE_NUM = "plateNum";
    public static final String DEV_CODE = "CDevCde";

    private static final int REQUEST_CODE_PICK_IMAGE = 5173;
    private static final int REQUEST_CODE_TAKE_IMAGE = 5172;

    private boolean mNeedHeader;
    private boolean mNeedBtn;
    private String mMainUrl;
    private boolean reload;

    private ProgressBar progressBar;
    private LinearLayout llFloatBtn;
    private boolean        isFloatExpand   = true;
    private FrameLayout flWebView;
    private RelativeLayout rlHeader;
    private ImageView ivExpand;
    private ViewGroup.LayoutParams floatBtnParams;
    private int llFloatWidth;
    private SystemWebView systemWebView;
    private TextView tvLastVersion;
    private SystemWebViewEngine systemWebViewEngine;
    private CordovaWebView cordovaWebView;
    private TextView tvMessageCount;

    private AccountService accountService;

    private String plateNum;

    private String devCode;

    public static MyAccountFragment newInstance(boolean needHeader, boolean needBtn) {
        return newInstance(needHeader, needBtn, null);
    }

    /**
     * needHeader and needBtn go into the arguments Bundle, but the listener is only assigned to
     * the field, so a fragment the system re-creates from its arguments has a null
     * floatingButtonListener.
     */
    public static MyAccountFragment newInstance(boolean needHeader, boolean needBtn , FloatingButtonListener floatingButtonListener) {
        MyAccountFragment fragment = new MyAccountFragment();
        fragment.floatingButtonListener = floatingButtonListener;
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEED_HEADER, needHeader);
        args.putBoolean(ARG_NEED_BTN, needBtn);
        fragment.setArguments(args);
        return fragment;
    }

    public void resetMainUrl(String url) {
        // Stores the URL after passing it through Const.addIdAndType and sets reload.
        mMainUrl = Const.addIdAndType(url);
        reload = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both flags keep their default of false.
        if (getArguments() != null) {
            mNeedHeader = getArguments().getBoolean(ARG_NEED_HEADER);
            mNeedBtn = getArguments().getBoolean(ARG_NEED_BTN);
        }
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getAndInitView(inflater, container, R.layout.fragment_myaccount);
    }

    @Override
    protected void initView() {
        rlHeader = (RelativeLayout) mRootView.findViewById(R.id.rl_header);

        // All five rows share this fragment's onClick, which tells them apart by view id.
        mRootView.findViewById(R.id.repair_notify).setOnClickListener(this);
        mRootView.findViewById(R.id.maintain_notify).setOnClickListener(this);
        mRootView.findViewById(R.id.device_exception).setOnClickListener(this);
        mRootView.findViewById(R.id.security_notify).setOnClickListener(this);
        mRootView.findViewById(R.id.other).setOnClickListener(this);
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Becoming visible runs the login check; being hidden dismisses any login view still
        // showing.
        if (!hidden) {
            checkAndShowCarLocations();
        } else {
            CheckLoginView.dissmiss();
        }

    }

    private boolean isgotoActivity=false;

    /*未登录时弹出登录框*/
    private void checkAndShowCarLocations() {
        // With a user present nothing happens; otherwise the prompt opens and isgotoActivity is
        // cleared for this attempt.
        Account account = accountService.currentUser();

        if (account == null) {
            isgotoActivity=false;
            CheckLoginView.checkLogin(getActivity(), new CheckLoginView.OnLoginListener() {
                @Override
                public void onBack() {
                    // Backing out of the prompt finishes the host activity unless the
                    // reset-password path was taken during this attempt, which set isgotoActivity.
                    if(!isgotoActivity) {
                        getActivity().finish();
                    }
                }

                @Override
                public void ResetPwdCall() {
                    isgotoActivity=true;
                }

                @Override
                public void loginSuccess() {
                    // Runs the check again; now that a user is present, it returns without showing
                    // anything.
                    checkAndShowCarLocations();//登录成功后重新检查
                }

                @Override
                public void loginFail(String err_msg) {
                    Toast.makeText(getContext(), err_msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // type stays 0 for an unmatched id, and that case still reaches the list activity below.
        int type = 0;
        switch (v.getId()) {
            // The repair and maintenance rows open their own activities and return before the
            // shared list intent is built.
            case R.id.repair_notify:
                intent = new Intent(getContext(), FailureAlertActivity.class);
                startActivity(intent);
                return;
            case R.id.maintain_notify:
                intent = new Intent(getContext(), CarMaintenanceActivity.class);
                startActivity(intent);
                return;
            // The other three rows choose type 1, 2 or 3 and fall through to
            // NotificationListActivity.
            case R.id.device_exception:
                type = 1;
                break;
            case R.id.security_notify:
                type = 2;
                break;
            case R.id.other:
                type = 3;
                break;
                default:
                    break;
        }

        // The list activity receives the type plus the current plateNum and devCode; the device
        // code is sent under the DEV_CODE key and the plate under a literal key.
        intent = new Intent(getContext(), NotificationListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("plateNumber", plateNum);
        intent.putExtra(DEV_CODE, devCode);
        startActivity(intent);

}

    private FloatingButtonListener floatingButtonListener;
    /**
     * Reports that this fragment did not consume a back press.
     */
    public boolean onGoBackClick() {
        return false;
    }

    @Override
    public void onLogout() {
        if(isAdded()){
        }
    }

    /*    提供给宿主的回调接口    */
    public interface FloatingButtonListener{
        public boolean onMeClick();
        public void onBackClick(boolean isFloatExpand);
    }
}
