/*
 * Shows a user's bookings as three swipeable tabs, one MyBookFragment2 per status: waiting
 * ("NO_ACCEPT") at index 0, handling ("ACCEPT") at 1 and complete ("OVER") at 2. Tab taps and page
 * swipes both end in changeTabColor, so the red label tracks the page on screen. The activity and
 * its pager adapter share one fragment array, and the adapter keeps it pointing at the live
 * fragment instances. onRefresh and the tab handlers reach the fragments through that array.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solveren.enen.R;

public class MyBookActivity2 extends HeaderActivity implements View.OnClickListener{
	private TextView waitingBookTV;
	private TextView completeBookTV;
	private TextView handlingBookTV;
	private ViewPager viewPager;
	/**
	 * Indexed by page position. The same array object is handed to the adapter, so replacements
	 * made in instantiateItem are seen here too.
	 */
	private MyBookFragment2[] fragments;
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int item) {
			changeTabColor(item);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_book);
		setTitle(R.string.my_book);
		waitingBookTV = (TextView) findViewById(R.id.waiting_book);
		waitingBookTV.setOnClickListener(this);
		completeBookTV = (TextView) findViewById(R.id.complete_book);
		completeBookTV.setOnClickListener(this);
		handlingBookTV = (TextView) findViewById(R.id.handling_book);
		handlingBookTV.setOnClickListener(this);
		initViewPager();
	}
	
	public void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Array order fixes the tab mapping that onClick and changeTabColor rely on: 0 is waiting,
		// 1 is handling and 2 is complete.
		fragments = new MyBookFragment2[3];
		MyBookFragment2 myWaitingBookFragment = new MyBookFragment2();
		myWaitingBookFragment.setType("NO_ACCEPT");
		MyBookFragment2 myHandlingBookFragment = new MyBookFragment2();
		myHandlingBookFragment.setType("ACCEPT");
		MyBookFragment2 myCompleteBookFragment = new MyBookFragment2();
		myCompleteBookFragment.setType("OVER");
		fragments[0] = myWaitingBookFragment;
		fragments[1] = myHandlingBookFragment;
		fragments[2] = myCompleteBookFragment;
		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		viewPager.setCurrentItem(0);
		// With three pages, a limit of 2 keeps every fragment attached, so none is torn down while
		// another tab is shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(onPageChangeListener);
	}
	
	/**
	 * Reloads all three tabs, not just the visible one, by walking the shared fragment array.
	 */
	public void onRefresh() {
		for (MyBookFragment2 fragment : fragments) {
			fragment.refreshData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waiting_book:
			// Tapping the tab that is already shown does nothing, so the fragment is not notified
			// again and the colors are not reset.
			if(viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
				fragments[0].onTabChanged();
				changeTabColor(0);
			}
			break;
		case R.id.handling_book:
			if(viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
				fragments[1].onTabChanged();
				changeTabColor(1);
			}
			break;
		case R.id.complete_book:
			if(viewPager.getCurrentItem() != 2) {
				viewPager.setCurrentItem(2);
				fragments[2].onTabChanged();
				changeTabColor(2);
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Paints the label at index red and the other two dark grey. Any index other than 0 or 1
	 * highlights the complete tab.
	 */
	private void changeTabColor(int index) {
		if(index==0) {
			waitingBookTV.setTextColor(getResources().getColor(R.color.red_text));
			handlingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
			completeBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
		}else if(index == 1){
			waitingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
			handlingBookTV.setTextColor(getResources().getColor(R.color.red_text));
			completeBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
		} else{
			waitingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
			handlingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
			completeBookTV.setTextColor(getResources().getColor(R.color.red_text));
		}
	}
	
	
/**
 * The pager uses the fragment instances passed in here, or the ones the fragment manager restored,
 * and writes the ones it shows back into the array, so the array and the pages are the same objects.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		
		/**
		 * Not a copy: this is the activity's own array, so writes in instantiateItem update
		 * MyBookActivity2.fragments as well.
		 */
		Fragment[] fragments;

		public MyFragmentPagerAdapter(FragmentManager fm,
				Fragment[] fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// For example, once the fragment manager restores page 1, the restored fragment
			// replaces fragments[1], so later calls on fragments[1] reach the fragment on screen.
			this.fragments[position] = fragment;
			return fragment;
		}

	}

}
