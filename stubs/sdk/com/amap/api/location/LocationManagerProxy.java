// Stand-in for the AMap location device (old API): each request reports the device's position setting
// (sdkstub.Geo: system properties sdk.location / sdk.location.city, default a fixed point) in GCJ-02 to
// the listener once, on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sdkstub.Geo;

public class LocationManagerProxy {
    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void setGpsEnable(boolean enable) {
    }

    /**
     * Delivers one fix and ignores provider, minTime and minDistance, unlike AMap, which keeps
     * reporting at minTime intervals.
     */
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                double[] wgs = Geo.deviceWgs84();
                double[] gcj = Geo.wgsToGcj(wgs[0], wgs[1]);
                AMapLocation location = new AMapLocation("lbs");
                location.setLatitude(gcj[0]);
                location.setLongitude(gcj[1]);
                location.setAccuracy(30f);
                listener.onLocationChanged(location);
            }
        });
    }
}
