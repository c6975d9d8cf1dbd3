/*
 * Asks AMap's location manager for a position and turns each answer into the app's Location. That
 * Location is handed to the caller's listener and kept as the last known position. getLastLocation
 * stays null until a first answer succeeds. A null or failed answer only calls onFailedLocating
 * and leaves the stored position unchanged.
 */
package com.prisavel.app.car.service.impl;

import android.content.Context;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.prisavel.app.car.service.LocationService;

/**
 * The phone's position through AMap's network location.
 */
public class AMapLocationServiceImpl implements LocationService {

    private final Context context;
    /**
     * Written from the AMap callback and read by getLastLocation, with no synchronization between
     * the two.
     */
    private Location lastLocation;

    public AMapLocationServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void getCoarseLocation(final OnLocationUpdateListener listener) {
        // A new AMap listener is registered on every call. Only the AMapLocation callback does any
        // work; the platform Location and provider callbacks are left empty.
        LocationManagerProxy.getInstance(context).requestLocationData("lbs", -1, 15, new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A missing answer or any non-zero error code counts as a failure, and
                // lastLocation is not touched on that path.
                if (aMapLocation == null || aMapLocation.getAMapException().getErrorCode() != 0) {
                    listener.onFailedLocating();
                    return;
                }
                Location location = new Location();
                location.latitude = aMapLocation.getLatitude();
                location.longitude = aMapLocation.getLongitude();
                location.province = aMapLocation.getProvince();
                location.city = aMapLocation.getCity();
                // Stored before the listener runs, so the listener can already read the new
                // position through getLastLocation.
                lastLocation = location;
                listener.onLocated(location);
            }

            @Override
            public void onLocationChanged(android.location.Location location) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }
}
