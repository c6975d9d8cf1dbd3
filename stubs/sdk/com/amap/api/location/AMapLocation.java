// Stand-in for the AMap location SDK's fix: an android Location in GCJ-02 with its error holder.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

import sdkstub.Geo;

public class AMapLocation extends Location {
    private final AMapLocException exception = new AMapLocException(0);

    public AMapLocation(String provider) {
        super(provider);
    }

    /**
     * Province and city come from the device setting rather than from the fix's reverse geocoding,
     * as AMap does.
     */
    public String getProvince() {
        return Geo.deviceProvince();
    }

    public String getCity() {
        return Geo.deviceCity();
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
