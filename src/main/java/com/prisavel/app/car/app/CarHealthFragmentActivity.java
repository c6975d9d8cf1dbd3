/*
 * Hosts the car health layout directly as an activity: onCreate inflates frag_car_health and looks
 * up AccountService through the application object. The click handler is empty, so taps reach no
 * logic here.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.prisavel.app.car.service.AccountService;
import com.solveren.enen.R;

public class CarHealthFragmentActivity extends FragmentActivity implements View.OnClickListener {

    private AccountService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_car_health);
        accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);
    }

    @Override
    public void onClick(View v) {

    }

}
