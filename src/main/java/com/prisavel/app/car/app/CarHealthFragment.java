/*
 * Health tab with two entries, location and lock, both opening CarObdLinkActivity with a "type"
 * extra. startActivityCheck gates the launch. A logged-out user goes through CheckLoginView first,
 * and the same checks then run on login success. The location type starts at once. Any other type
 * needs CheckBindView.checkBind to pass and then checkOpenObdService, or a toast is shown instead.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;

public class CarHealthFragment extends Fragment implements View.OnClickListener {

    private NotificationService notificationService;
    private AccountService accountService;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_car_health, container, false);
        activity=getActivity();
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
        // Both entries share this fragment as their listener; onClick tells them apart by view id.
        ViewUtil.setClickListener(this, view.findViewById(R.id.dia_location_status),view.findViewById(R.id.dia_lock_status));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dia_location_status:
                Intent location=new Intent(activity,CarObdLinkActivity.class);
                // startActivityCheck reads this "type" value back to decide whether the bind
                // checks are skipped.
                location.putExtra("type","location");
                startActivityCheck(location);
                break;
            case R.id.dia_lock_status:
                Intent lock=new Intent(activity,CarObdLinkActivity.class);
                lock.putExtra("type","lock");
                startActivityCheck(lock);
                break;
        }
    }

    private void startActivityCheck(final Intent intent){
        if (accountService.currentUser() == null) {
            // Only loginSuccess acts; the other callbacks are empty, so a failed or abandoned
            // login starts nothing.
            CheckLoginView.checkLogin(activity,new CheckLoginView.OnLoginListener() {
                @Override
                public void loginSuccess() {
                    // getComponent is non-null here because both intents are built with an
                    // explicit activity class.
                    if(CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName()) && "location".equals(intent.getStringExtra("type"))) {//location类型不鉴权
                        startActivity(intent);
                        return;
                    }
                    // If checkBind returns false, nothing is started and no toast is shown here.
                    if (CheckBindView.checkBind(activity,null)) {
                        //鉴权
                        if(CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName()) && !CheckBindView.checkOpenObdService("",3)) {
                            Toast.makeText(activity, "用户未开启财产无忧业务!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(intent);
                    }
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
            }, true);
        } else {
            // This branch repeats the loginSuccess rules, so both must be changed together.
            if(CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName()) && "location".equals(intent.getStringExtra("type"))) {//location类型不鉴权
                startActivity(intent);
                return;
            }
            if (CheckBindView.checkBind(activity,null)) {
                //鉴权
                if(CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName()) && !CheckBindView.checkOpenObdService("",3)) {
                    Toast.makeText(activity,"用户未开启财产无忧业务!",Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(intent);
            }
        }
    }

}
