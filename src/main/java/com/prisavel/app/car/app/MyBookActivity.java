/*
 * Shows bookings on three ViewPager pages, each a MyBookFragment filtered by a type string:
 * NO_ACCEPT, ACCEPT and OVER, in that order. Three header text views act as tabs. A tap moves the
 * pager, calls that page's onTabChanged and recolours the headers, while a swipe only recolours
 * them through onPageSelected. The fragments array is shared with the adapter, which writes into
 * its slots the fragments it actually attaches, so onRefresh and tab taps reach the live pages.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solveren.enen.R;

public class MyBookActivity extends FragmentActivity implements View.OnClickListener {
    private TextView waitingBookTV;
    private TextView completeBookTV;
    private TextView handlingBookTV;
    private ViewPager viewPager;
    private MyBookFragment[] fragments;
    /**
     * Only onPageSelected does any work here: it keeps the header colours in step with swipes, and
     * it never calls onTabChanged.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            changeTabColor(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_book);

        waitingBookTV = (TextView) findViewById(R.id.waiting_book);
        waitingBookTV.setOnClickListener(this);

        completeBookTV = (TextView) findViewById(R.id.complete_book);
        completeBookTV.setOnClickListener(this);

        handlingBookTV = (TextView) findViewById(R.id.handling_book);
        handlingBookTV.setOnClickListener(this);

        initViewPager();
    }

    public void initViewPager(){
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Array index matches page position and header order: 0 waiting, 1 handling, 2 complete.
        fragments = new MyBookFragment[3];
        MyBookFragment myWaitingBookFragment = new MyBookFragment();
        myWaitingBookFragment.setType("NO_ACCEPT");
        MyBookFragment myHandlingBookFragment = new MyBookFragment();
        myHandlingBookFragment.setType("ACCEPT");
        MyBookFragment myCompleteBookFragment = new MyBookFragment();
        myCompleteBookFragment.setType("OVER");

        fragments[0] = myWaitingBookFragment;
        fragments[1] = myHandlingBookFragment;
        fragments[2] = myCompleteBookFragment;

        // The adapter gets this same array object, so its instantiateItem writes straight into the
        // activity's fragments field.
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // setCurrentItem(0) runs before the listener is attached, so the starting header colours
        // come from the layout, not from changeTabColor.
        viewPager.setCurrentItem(0);
        // With three pages, a limit of 2 keeps every other page in range of whichever page is
        // current, so all three fragments stay instantiated for onRefresh.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(onPageChangeListener);

    }

    /**
     * Refreshes all three pages, not only the visible one.
     */
    public void onRefresh(){
        for(MyBookFragment fragment :
        fragments){
            fragment.refreshData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.waiting_book:
                // Tapping the header of the page already shown does nothing; otherwise the page
                // moves, its onTabChanged runs and the headers are recoloured.
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                    fragments[0].onTabChanged();
                    changeTabColor(0);
                }
                break;
            case R.id.handling_book:
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                    fragments[1].onTabChanged();
                    changeTabColor(1);
                }
                break;
            case R.id.complete_book:
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                    fragments[2].onTabChanged();
                    changeTabColor(2);
                }
                break;
        }
    }

    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        Fragment[] fragments;

        public MyFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keeps the array pointing at the fragment actually attached, which after recreation
            // is the one restored by the fragment manager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

    }

    /**
     * Exactly one header turns red: 0 picks waiting, 1 picks handling, and any other index, in
     * practice 2, picks complete.
     */
    private void changeTabColor(int index) {
        if (index == 0) {
            waitingBookTV.setTextColor(getResources().getColor(R.color.red_text));
            handlingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
            completeBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
        } else if (index == 1){
            waitingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
            handlingBookTV.setTextColor(getResources().getColor(R.color.red_text));
            completeBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
        }else {
            waitingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
            handlingBookTV.setTextColor(getResources().getColor(R.color.dark_grey));
            completeBookTV.setTextColor(getResources().getColor(R.color.red_text));
        }
    }
}
