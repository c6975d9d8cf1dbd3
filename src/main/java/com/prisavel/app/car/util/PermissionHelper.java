/*
 * Runs the runtime-permission flow for either an Activity or a support Fragment and reports the
 * outcome through PermissionInterface. Call requestPermissions first. The host must then forward
 * its permission-result callback to requestPermissionsResult, which recognises the answer by the
 * request code the interface supplies.
 */
package com.prisavel.app.car.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class PermissionHelper {
    private Activity mActivity;
    private Context mContext;
    private Fragment mFragment;
    private PermissionInterface mPermissionInterface;//成功或失败的回调

    public interface PermissionInterface {
        int getPermissionsRequestCode();//请求权限的请求码

        void onPermissionsSuccess(int requestCode);//用户授权成功后需要做的事情

        void onPermissionsFail();//用户授权失败后需要做的事情
    }

    public PermissionHelper(@NonNull Activity activity, @NonNull PermissionInterface permissionInterface) {
        mActivity = activity;
        mContext = mActivity;
        mPermissionInterface = permissionInterface;
    }

    /**
     * mActivity stays null here, so requestPermissions chooses the Fragment path by checking
     * mFragment.
     */
    public PermissionHelper(@NonNull Fragment fragment, @NonNull PermissionInterface permissionInterface) {
        mFragment = fragment;
        mContext = mFragment.getContext();
        mPermissionInterface = permissionInterface;
    }

    /**
     * 需要进行检测的权限数组
     */
    public void requestPermissions(String... permissions) {
        //第1步:检查权限是否被授权
        String[] lackedPermissions = PermissionUtils.getLackedPermissions(mContext, permissions);
        // requestPermissionsResult reads this same code again to match the system's answer.
        int requestCode = mPermissionInterface.getPermissionsRequestCode();

        // Only the lacked permissions are requested. When nothing is missing, onPermissionsSuccess
        // runs at once, inside this call.
        if (lackedPermissions != null && lackedPermissions.length > 0) {
            //说明权限被禁止,需要去申请权限
            if (mFragment != null) {
                PermissionUtils.requestPermissions(mFragment, lackedPermissions, requestCode);
            } else {
                PermissionUtils.requestPermissions(mActivity, lackedPermissions, requestCode);
            }
        } else {
            //说明权限被授予，执行下一步
            mPermissionInterface.onPermissionsSuccess(requestCode);
        }
    }

    /**
     * 权限请求的结果，在成功或失败的回调中,根据自己的权限情况,进行相关操作,但是只有全部授予即可进行相应操作
     */
    public boolean requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Returns false for other request codes so the caller can handle them itself. True means
        // this helper consumed the result.
        if (requestCode == mPermissionInterface.getPermissionsRequestCode()) {
            // An empty result array counts as failure. Otherwise a single PERMISSION_DENIED entry
            // is enough to call onPermissionsFail instead of onPermissionsSuccess.
            boolean isAllGranted = grantResults.length > 0;
            //如果请求code一致,再判断是否权限都被允许
            for (int grantResult : grantResults) {
                //遍历所有权限是否被禁止了,如果其中有一个被禁止了,就不准进行下一个状态
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                //说明权限都被授予,去执行下一步
                mPermissionInterface.onPermissionsSuccess(requestCode);
            } else {
                //说明有拒绝的请求
                mPermissionInterface.onPermissionsFail();
            }
            return true;
        } else {
            return false;
        }
    }
}
