// Stand-in for the Baidu map SDK initializer. The map, location and search stand-ins always work in
// BD09LL, the coordinate type the app sets.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /**
     * Does nothing here, unlike the real SDK.
     */
    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType type) {
    }
}
