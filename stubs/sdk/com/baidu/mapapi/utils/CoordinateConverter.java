// Stand-in for the Baidu map SDK's coordinate converter: GPS (WGS84) or COMMON (GCJ-02) to BD-09,
// using the public conversion formulas.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

import sdkstub.Geo;

public class CoordinateConverter {
    public enum CoordType {
        GPS, COMMON
    }

    private CoordType from = CoordType.COMMON;
    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        if (coord == null) return null;
        double[] gcj = from == CoordType.GPS ? Geo.wgsToGcj(coord.latitude, coord.longitude)
                : new double[]{coord.latitude, coord.longitude};
        double[] bd = Geo.gcjToBd(gcj[0], gcj[1]);
        return new LatLng(bd[0], bd[1]);
    }
}
