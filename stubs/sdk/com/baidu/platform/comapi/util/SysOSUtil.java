// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the engine's device facts, here the screen density Android reports.
package com.baidu.platform.comapi.util;

import android.content.res.Resources;

public class SysOSUtil {
    private static final SysOSUtil INSTANCE = new SysOSUtil();

    public static SysOSUtil getInstance() {
        return INSTANCE;
    }

    public int getDensityDPI() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }
}
