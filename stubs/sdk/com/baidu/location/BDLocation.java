// Stand-in for the Baidu location SDK's fix.
package com.baidu.location;

public class BDLocation {
    double latitude, longitude;
    float radius, direction;
    String city;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public String getCity() {
        return city;
    }
}
