/*
 * Shows a settings screen with three entries: account settings, password update and the aoto_set
 * entry. Every entry first needs a logged-in user from AccountService; with nobody logged in,
 * CheckLoginView.checkLogin shows a login prompt and the same navigation runs only from its
 * loginSuccess callback. The aoto_set entry also has to pass CheckBindView.checkBind before
 * AutoSetActivity opens. The activity and service are captured in onCreateView and shared by all
 * the click handlers.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;

public class DataSetFragment extends Fragment implements View.OnClickListener {

    private View view;
    private Activity activity;
    private AccountService accountService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, host activity and service are kept in fields because onClick and the anonymous
        // login listeners use them later, after onCreateView has returned.
        view = inflater.inflate(R.layout.frag_data_set, container, false);
        activity = getActivity();
        // The service comes from the application-level registry, so the host application must be
        // an AndroidApplication or this cast throws.
        accountService = ((AndroidApplication) activity.getApplication()).getService(AccountService.class);

        view.findViewById(R.id.account_setting).setOnClickListener(this);
        view.findViewById(R.id.update_password).setOnClickListener(this);
        view.findViewById(R.id.aoto_set).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every case uses the same gate: a logged-in user navigates at once, otherwise navigation
        // is deferred to loginSuccess. The onBack, ResetPwdCall and loginFail callbacks are empty,
        // so a cancelled or failed login leaves the user on this screen.
        switch (v.getId()) {
            case R.id.account_setting:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {
                        }

                        @Override
                        public void ResetPwdCall() {

                        }

                        @Override
                        public void loginSuccess() {
                            startActivity(new Intent(activity, AccountSettingActivity.class));
                        }

                        @Override
                        public void loginFail(String err_msg) {

                        }
                    }, true);
                } else {
                    startActivity(new Intent(activity, AccountSettingActivity.class));
                }
                break;
            case R.id.update_password:
                // The intent is built before the login check and declared final so the anonymous
                // listener can start the very same intent, with the same extra, after a successful
                // login.
                final Intent intent = new Intent(activity, ResetPwdActivity.class);
                intent.putExtra("extra_type", 1);
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {
                        }

                        @Override
                        public void ResetPwdCall() {

                        }

                        @Override
                        public void loginSuccess() {
                            startActivity(intent);
                        }

                        @Override
                        public void loginFail(String err_msg) {

                        }
                    }, true);
                } else {
                    startActivity(intent);
                }
                break;
            case R.id.aoto_set:
                if (accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                        @Override
                        public void onBack() {
                        }

                        @Override
                        public void ResetPwdCall() {

                        }

                        @Override
                        public void loginSuccess() {
                            // Logging in is not enough here: the bind check, called with a null
                            // second argument, must return true before AutoSetActivity is started.
                            if (CheckBindView.checkBind(activity, null)) {
                                Intent intent = new Intent(activity, AutoSetActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void loginFail(String err_msg) {

                        }
                    }, true);
                } else {
                    // A user who is already logged in still goes through the same bind check as
                    // the post-login path.
                    if (CheckBindView.checkBind(activity, null))
                        startActivity(new Intent(activity, AutoSetActivity.class));
                }
                break;
        }
    }
}
