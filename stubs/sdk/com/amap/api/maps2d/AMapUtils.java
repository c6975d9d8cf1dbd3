// Stand-in for the AMap 2D map SDK's distance helper (great-circle distance in metres).
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

import sdkstub.Geo;

public class AMapUtils {
    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) Geo.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
