/*
 * Lets a banner pager wrap around: with three or more fragments the count is Integer.MAX_VALUE,
 * and position modulo size picks the fragment.
 */
package com.prisavel.app.car.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Endless pager over a list of banner fragments: page p shows fragment p % size (fewer than
 * three fragments are not repeated).
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size() > 2 ? Integer.MAX_VALUE : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position % fragments.size());
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by this id. With 3 fragments, pages 1 and 4 share id
        // 1, so they reuse one fragment instead of creating another.
        return position % fragments.size();
    }
}
