/*
 * Returns the last known Location directly, and a coarse lookup that answers later through a
 * listener with either a Location or a failure callback. Location is a mutable holder of
 * coordinates and address parts.
 */
package com.prisavel.app.car.service;

public interface LocationService {

    Location getLastLocation();

    void getCoarseLocation(OnLocationUpdateListener listener);

    interface OnLocationUpdateListener {
        void onLocated( Location location);
        void onFailedLocating();
    }

    /**
     * 地址位置信息.
     */
    class Location {
        public double latitude;
        public double longitude;
        public String address;
        // 以下为详细地址信息
        public String province;
        public String city;
        public String cityCode;
        public String district;
        public String street;
    }
}
