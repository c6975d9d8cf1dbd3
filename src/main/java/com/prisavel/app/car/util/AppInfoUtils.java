/*
 * Reads the installed package's info through the PackageManager. The checked NameNotFoundException
 * is passed on to the caller rather than handled here.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppInfoUtils {

    /**
     * The versionName of the app's package.
     */
    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
