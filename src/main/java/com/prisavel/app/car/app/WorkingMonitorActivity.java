/*
 * Loads the engines for the flow number passed in ARG_CAR_FLOW_NO, then builds one
 * WorkingMonitorFragment page and one indicator dot per engine. onCreate calls initView before
 * queryShipInfo so the pager and indicator exist when the result arrives. On success
 * initEnginePage fills the pager. On failure only a toast appears and the pager gets no adapter.
 * The dot for the selected page is green and the others are grey.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prisavel.app.car.entity.EngineInfo;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one {@link WorkingMonitorFragment} page per engine of a ship, with a dot indicator.
 */
public class WorkingMonitorActivity extends HeaderActivity {

	/**
	 * Key of the Intent extra the caller must supply. If it is absent, null is passed to
	 * getShipInfo.
	 */
	public static final String ARG_CAR_FLOW_NO = "arg_car_flow_no";

	private ViewPager viewPager;
	private LinearLayout llIndicator;
	private CarManageService carManageService;
	private String mCarFlowNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("实时监测");
		setContentView(R.layout.activity_working_monitor);
		setRightButton(R.drawable.service_list);
		
		mCarFlowNo = getIntent().getStringExtra(ARG_CAR_FLOW_NO);

		carManageService = AndroidApplication.getApplication().getService(CarManageService.class);

		initView();

		queryShipInfo();
	}

	
	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}


	private void initView() {
		viewPager = (ViewPager) this.findViewById(R.id.view_pager);
		llIndicator = (LinearLayout) this.findViewById(R.id.ll_indicator);
	}

	private void queryShipInfo() {
		// getShipInfo runs in doInBackgroundInternal, and its list is handed to initEnginePage.
		new ApiInvocationTask<Void, List<EngineInfo>>(this) {
			@Override
			protected List<EngineInfo> doInBackgroundInternal(Void... params) {
				return carManageService.getShipInfo(mCarFlowNo);
			}

			@Override
			protected void onPostExecuteInternal(List<EngineInfo> list) {
				super.onPostExecuteInternal(list);

				initEnginePage(list);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(WorkingMonitorActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	private void initEnginePage(List<EngineInfo> list) {
		List<WorkingMonitorFragment> fragmentList = new ArrayList<>();

		// Clears old dots so a repeated call does not stack them.
		llIndicator.removeAllViews();
		if (list != null) {
			for (EngineInfo info : list) {
				WorkingMonitorFragment fragment = WorkingMonitorFragment.newInstance(info.getDtuId(), info.getEngineNo());
				fragmentList.add(fragment);

				View view = new View(this);
				// Converts 5dp to pixels. At density 2.0 that is 10px, used for width, height and
				// both side margins, so neighbouring dots sit 20px apart.
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						5.0F, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
				layoutParams.leftMargin = size;
				layoutParams.rightMargin = size;
				view.setLayoutParams(layoutParams);
				llIndicator.addView(view);
			}

			// The pager opens on page 0, so the first dot starts highlighted.
			updateIndicator(0);
		}

		// A null list leaves fragmentList empty, and the adapter then reports 0 pages.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);

				updateIndicator(position);
			}
		});
		viewPager.setAdapter(new EnginePagerAdapter(getSupportFragmentManager(), fragmentList));
	}
	
	/**
	 * An index outside the child range leaves every dot grey.
	 */
	private void updateIndicator(int index) {
		for (int i = 0; i < llIndicator.getChildCount(); i++) {
			View v = llIndicator.getChildAt(i);
			v.setBackgroundResource(i == index ? R.drawable.shape_green_dot : R.drawable.shape_gray_circle);
		}
	}

	/**
	 * Serves pre-built fragments by position instead of creating them. getCount returns 0 for a
	 * null list.
	 */
	private static class EnginePagerAdapter extends FragmentPagerAdapter {
		private List<WorkingMonitorFragment> fragmentList;

		EnginePagerAdapter(FragmentManager fm, List<WorkingMonitorFragment> fragmentList) {
			super(fm);

			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}
	}

}
