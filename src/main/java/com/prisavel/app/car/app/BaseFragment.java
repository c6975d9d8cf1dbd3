/*
 * Reports page views to Umeng analytics and creates a PermissionHelper on first use for permission
 * requests. Resume and pause turn into onHiddenChanged calls while the fragment is shown, so page
 * start and end are logged both for lifecycle changes and for show and hide switches.
 */
package com.prisavel.app.car.app;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.prisavel.app.car.util.PermissionHelper;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment implements PermissionHelper.PermissionInterface {
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden())
            onHiddenChanged(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden())
            onHiddenChanged(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        else
            MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    private PermissionHelper mPermissionHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mPermissionHelper == null || !mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates the helper on first use, with this fragment as both host and callback.
     */
    protected void requestPermissions(String... permissions) {
        if (mPermissionHelper == null) {
            mPermissionHelper = new PermissionHelper(this, this);
        }

        mPermissionHelper.requestPermissions(permissions);
    }

    @Override
    public int getPermissionsRequestCode() {
        return 1;
    }

    @Override
    public void onPermissionsSuccess(int requestCode) {

    }

    @Override
    public void onPermissionsFail() {

    }
}
