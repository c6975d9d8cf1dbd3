/*
 * Interaction menu with three entries: the question list, the service center, and binding
 * management. The service center entry leaves the login check to ServiceCenterActivity. Binding
 * management first makes sure a user is logged in, prompting for login if needed, and opens only
 * when the bind check returns true.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;

public class InteractActivity extends HeaderActivity implements
        View.OnClickListener {
    private AccountService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interact);

        setTitle(R.string.interact);
        // Read only by the binding entry, to see whether a user is logged in.
        this.accountService = ((AndroidApplication) getApplication())
                .getService(AccountService.class);

        findViewById(R.id.problem).setOnClickListener(this);
        findViewById(R.id.service).setOnClickListener(this);
        findViewById(R.id.binding).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.problem:
                startActivity(new Intent(this, QuestionsActivity.class));
                break;

            case R.id.service:
                ServiceCenterActivity.startActivityAfterCheckLogin(this);
                break;

            case R.id.binding:
                // No user: show the login prompt. Only a successful login goes on to the bind
                // check; back, failure and password reset do nothing.
                if (this.accountService.currentUser() == null) {
                    CheckLoginView.checkLogin(InteractActivity.this,
                            new CheckLoginView.OnLoginListener() {

                                @Override
                                public void loginSuccess() {
                                    if (CheckBindView.checkBind(InteractActivity.this,
                                            null)) {
                                        startActivity(new Intent(
                                                InteractActivity.this,
                                                BindManageActivity.class));
                                    }
                                }

                                @Override
                                public void onBack() {

                                }

                                @Override
                                public void loginFail(String err_msg) {

                                }

                                @Override
                                public void ResetPwdCall() {

                                }
                            }, true);
                    // Leaves at once; the rest happens in the login callback.
                    return;
                } else if (CheckBindView.checkBind(InteractActivity.this, null)) {
                    startActivity(new Intent(InteractActivity.this,
                            BindManageActivity.class));
                }

                break;
        }
    }
}
