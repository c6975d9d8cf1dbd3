/*
 * Hosts the WorriesFreeFragment declared in its layout under a titled header, and lets that
 * fragment handle back presses first.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.view.View;

import com.solveren.enen.R;

/**
 * The worries free activity.
 */
public class WorriesFreeActivity extends HeaderActivity {
	private WorriesFreeFragment worriesFreeFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worries_free);
		setTitle("全程无忧");
		setRightButton(R.drawable.service_list);
		
		worriesFreeFragment = (WorriesFreeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_worries_free);
	}
	
	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}
	
	@Override
	public void onBackPressed() {
		// The activity closes only when the fragment is missing, not added, or its onGoBackClick
		// returns false. The header's back button goes through this same check.
		if (worriesFreeFragment == null || !worriesFreeFragment.isAdded() || !worriesFreeFragment.onGoBackClick()) {
			super.onBackPressed();
		}
	}


	@Override
	protected void onGoBackClicked(View v) {
		onBackPressed();
	}
}
