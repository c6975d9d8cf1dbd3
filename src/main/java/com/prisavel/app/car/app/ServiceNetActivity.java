/*
 * Entry screen for finding service outlets, with two routes: the nearby button opens the map
 * search screen, and the list button opens the province, city and area picker in
 * ServiceListActivity.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solveren.enen.R;

public class ServiceNetActivity extends HeaderActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_net);
		
		setTitle(com.solveren.enen.R.string.service_net_hint);
		
        findViewById(R.id.btn_nearby).setOnClickListener(this);
        findViewById(R.id.btn_list).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Neither branch calls finish, so this screen stays on the back stack.
		switch(v.getId()) {
		case R.id.btn_nearby:
			startActivity(new Intent(ServiceNetActivity.this, ServiceSearchingBaiduActivity.class));
			break;
		case R.id.btn_list:
			startActivity(new Intent(ServiceNetActivity.this, ServiceListActivity.class));
			break;
		}
	}
}
