package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;

import java.util.List;

public class AccountCenterFragment extends Fragment implements View.OnClickListener, NotificationService.OnNotificationUpdateListener{
    private AccountCenterActivity2 activity;
    private AndroidApplication app;
    private AccountService accountService;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationService notificationService;
    private TextView msg;
    private TextView carHealth;
    private PackageInfo pkgInfo = null;
    private String userName;
    private SEIMSdk.SEIMLoginStatusListener.ErrorCode code;
    private View view;
    private SharedPreferences sp;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private OnAccountCenter listen;

    public interface OnAccountCenter {
        void onCheck(int i);
    }

    public void set(OnAccountCenter accountCenter) {
        listen = accountCenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_account_center, container, false);
        activity = (AccountCenterActivity2) this.getActivity();
        app = (AndroidApplication) activity.getApplication();
        accountService = ((AndroidApplication) activity.getApplication()).getService(AccountService.class);
        notificationService = app.getService(NotificationService.class);
        msg = view.findViewById(R.id.main_msg);
        carHealth = view.findViewById(R.id.car_health);
        view.findViewById(R.id.message_center).setOnClickListener(this);
        view.findViewById(R.id.vehicle_monitor).setOnClickListener(this);
        view.findViewById(R.id.my_car_health).setOnClickListener(this);
        view.findViewById(R.id.bind_device).setOnClickListener(this);
        view.findViewById(R.id.bind_manage).setOnClickListener(this);
        app.getService(NotificationService.class).addNotificationListener(this);
        PackageManager pm = activity.getPackageManager();
        try {
            pkgInfo = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (app != null) {
            notificationService.removeNotificationListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accountService.currentUser() == null
                ||
                notificationService.getUnReadCount(accountService.getAccountNumSmartly(),
                        MessageInfoType.getStateMsgType()) <= 0) {
            Drawable imgLeft = getResources().getDrawable(R.drawable.msg_icon);
            // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
            imgLeft.setBounds(0, 0, imgLeft.getMinimumWidth(), imgLeft.getMinimumHeight());
            msg.setCompoundDrawables(imgLeft, null, null, null);
        } else {
            Drawable imgLeft = getResources().getDrawable(R.drawable.msg_icon_red);
            // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
            imgLeft.setBounds(0, 0, imgLeft.getMinimumWidth(), imgLeft.getMinimumHeight());
            msg.setCompoundDrawables(imgLeft, null, null, null);
        }

        Drawable imgCarHealth = accountService.currentUser() == null
                ||
                notificationService.getUnReadCount(accountService.getAccountNumSmartly(),
                        MessageInfoType.FailureAlert, MessageInfoType.MaintenanceAlert) <= 0
                ?
                getResources().getDrawable(R.drawable.my_car_health) :
                getResources().getDrawable(R.drawable.my_car_health_red);
        if (imgCarHealth != null) {
            imgCarHealth.setBounds(0, 0, imgCarHealth.getMinimumWidth(), imgCarHealth.getMinimumHeight());
            carHealth.setCompoundDrawables(imgCarHealth, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_device:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {

                        }

                        @Override
                        public void loginSuccess() {
                            startActivity(new Intent(activity, BindDeviceActivity.class));
                        }

                        @Override
                        public void loginFail(String errMsg) {

                        }

                        @Override
                        public void ResetPwdCall() {

                        }
                    }, true);
                } else {
                    startActivity(new Intent(activity, BindDeviceActivity.class));
                }
                break;
            case R.id.bind_manage:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {

                        }

                        @Override
                        public void loginSuccess() {
                            if (CheckBindView.checkBind(activity, null)) {
                                startActivity(new Intent(activity, BindManageActivity.class));
                            }
                        }

                        @Override
                        public void loginFail(String errMsg) {

                        }

                        @Override
                        public void ResetPwdCall() {

                        }
                    }, true);
                } else {
                    if (CheckBindView.checkBind(activity, null)) {
                        startActivity(new Intent(activity, BindManageActivity.class));
                    }
                }
                break;
            case R.id.vehicle_monitor:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {

                        }

                        @Override
                        public void loginSuccess() {
                            startActivity(new Intent(activity, WorriesFreeActivity.class));
                        }

                        @Override
                        public void loginFail(String errMsg) {

                        }

                        @Override
                        public void ResetPwdCall() {

                        }
                    }, true);
                } else {
                    startActivity(new Intent(activity, WorriesFreeActivity.class));
                }
                break;
            case R.id.my_car_health:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {

                        }

                        @Override
                        public void loginSuccess() {
                            if (listen != null) {
                                listen.onCheck(2);
                            }
                        }

                        @Override
                        public void loginFail(String errMsg) {

                        }

                        @Override
                        public void ResetPwdCall() {

                        }
                    }, true);
                } else {
                    if (listen != null)
                        listen.onCheck(2);
                }
                break;
            case R.id.message_center:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {

                        }

                        @Override
                        public void loginSuccess() {
                            Intent it = new Intent(activity, NotificationCenterActivity2.class);
                            it.putExtra("type", 0);
                            startActivity(it);
                        }

                        @Override
                        public void loginFail(String errMsg) {

                        }

                        @Override
                        public void ResetPwdCall() {

                        }
                    }, true);
                } else {
                    startActivity(new Intent(activity, NotificationCenterActivity2.class));
                }
                break;
        }
    }

    private void gotoWeb(int titleId, String url) {
        Intent it = new Intent(activity, CordovaWebActivity.class);
        it.putExtra(CordovaWebActivity.WEB_URL, url);
        it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
        startActivity(it);
    }

    @Override
    public void onUpdate(final List<MessageInfo> update) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (accountService.currentUser() == null
                        ||
                        notificationService.getUnReadCount(accountService.getAccountNumSmartly(),
                                MessageInfoType.getStateMsgType()) <= 0) {
                    Drawable imgLeft = getResources().getDrawable(R.drawable.msg_icon);
                    // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
                    imgLeft.setBounds(0, 0, imgLeft.getMinimumWidth(), imgLeft.getMinimumHeight());
                    msg.setCompoundDrawables(imgLeft, null, null, null);
                } else {
                    Drawable imgLeft = getResources().getDrawable(R.drawable.msg_icon_red);
                    // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
                    imgLeft.setBounds(0, 0, imgLeft.getMinimumWidth(), imgLeft.getMinimumHeight());
                    msg.setCompoundDrawables(imgLeft, null, null, null);
                }
            }
        });
    }


}
