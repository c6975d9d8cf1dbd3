/*
 * Abstract activity that swaps fragments in one container when one of its tab views is clicked.
 * init maps each tab view's id to its list index, sets the shared click listener and selects the
 * starting tab. Subclasses restyle tabs through changeViewState. By default each switch replaces
 * the container's fragment; after setChangeTabHide(true), fragments stay added and are hidden or
 * shown instead. Each fragment's onTabClick gets true only the first time its tab is selected.
 */
package com.prisavel.app.car.app;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;

import java.util.List;

public abstract class TabHeaderActivity extends HeaderActivity {

    private List<TabFragment> fragmentList;
    private List<View> tabViews;
    /**
     * Tab view id to index in tabViews and fragmentList; if two views share an id, the later put
     * wins.
     */
    private SparseIntArray idMap;
    private SparseBooleanArray isFirstClicks;
    /**
     * -1 means no tab is shown yet, so the first switch skips deselecting and hiding.
     */
    private int currentTabIndex = -1;
    private int containerResId = -1;

    private boolean isChangeTabHide = false;

    /**
     * fragmentList and tabViews are paired by index, so they must be the same length and order;
     * clicks do nothing useful before this runs.
     */
    protected void init(List<TabFragment> fragmentList, List<View> tabViews, int currentIndex, int containerResId) {
        this.fragmentList = fragmentList;
        this.tabViews = tabViews;
        this.containerResId = containerResId;
        idMap = new SparseIntArray(tabViews.size());
        isFirstClicks = new SparseBooleanArray(tabViews.size());
        for (int i = 0; i < tabViews.size(); ++i) {
            idMap.put(tabViews.get(i).getId(), i);
            tabViews.get(i).setOnClickListener(mOnTabClick);
            isFirstClicks.put(i, true);
        }
        changeTabFragment(currentIndex);
    }

    protected abstract void changeViewState(View v, boolean selected);

    protected void changeTabFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (currentTabIndex > -1) {
            changeViewState(tabViews.get(currentTabIndex), false);
        }
        changeViewState(tabViews.get(index), true);
        // In hide mode a fragment is added only if the manager does not already hold it, so
        // returning to a tab shows the existing instance instead of adding it twice.
        if (isChangeTabHide) {
            if (currentTabIndex > -1) {
                ft.hide(fragmentList.get(currentTabIndex));
            }
            if (fm.getFragments()==null ||!fm.getFragments().contains(fragmentList.get(index))){
                ft.add(containerResId, fragmentList.get(index));
            }
            ft.show(fragmentList.get(index));

        } else {
            ft.replace(containerResId, fragmentList.get(index));
        }
        ft.commit();
        currentTabIndex = index;
        // For example, init with index 0 passes true to tab 0, clicking tab 1 passes true, and
        // going back to tab 0 passes false.
        fragmentList.get(currentTabIndex).onTabClick(isFirstClicks.get(currentTabIndex));
        if (isFirstClicks.get(currentTabIndex)) {
            isFirstClicks.put(currentTabIndex, false);
        }
    }

    /**
     * Read on every switch, so it applies from the next tab change onward.
     */
    public void setChangeTabHide(boolean isChangeTabHide) {
        this.isChangeTabHide = isChangeTabHide;
    }

    private View.OnClickListener mOnTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only views registered in init get this listener, so their ids are always in idMap.
            changeTabFragment(idMap.get(v.getId()));
        }
    };
}
