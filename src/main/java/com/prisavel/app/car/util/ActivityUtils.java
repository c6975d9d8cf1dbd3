/*
 * Two fragment-switching helpers. One replaces whatever is in a container. The other hides one
 * fragment and shows another, so both stay alive instead of being recreated.
 */
package com.prisavel.app.car.util;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

public class ActivityUtils {

    public static void changeFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment,
                                      @IdRes int containerId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, fragment);
        ft.commit();
    }

    public static void showFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment showFragment,
                                    Fragment hideFragment,
                                    @IdRes int containerId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (hideFragment != null)
            ft.hide(hideFragment);
        List<Fragment> fragments = fragmentManager.getFragments();
        // Adding a fragment instance that is already in the manager throws, so the fragment is
        // added only the first time; later calls just show it. A null list counts as empty.
        if (fragments == null || !fragments.contains(showFragment))
            ft.add(containerId, showFragment);
        ft.show(showFragment);
        // Allowing state loss lets the switch go through even after the activity has saved its
        // state, where commit() would throw.
        ft.commitAllowingStateLoss();
    }
}
