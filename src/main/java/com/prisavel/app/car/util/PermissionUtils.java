package com.prisavel.app.car.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime-permission checks and requests for PermissionHelper.
 */
public class PermissionUtils {

    /**
     * Returns those of the permissions that are not granted yet.
     */
    public static String[] getLackedPermissions(Context context, String... permissions) {
        List<String> lacked = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                lacked.add(permission);
            }
        }
        return lacked.toArray(new String[lacked.size()]);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Asks for those of the permissions that are not granted yet.
     *
     * @return true when some were lacking and were asked for, false when all are granted
     */
    public static boolean requestLackedPermissions(Activity activity, String... permissions) {
        String[] lacked = getLackedPermissions(activity, permissions);
        if (lacked.length > 0) {
            requestPermissions(activity, lacked, 1);
        }
        return lacked.length > 0;
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
