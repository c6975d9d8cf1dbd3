// Stand-in for the AMap 2D map SDK's marker image (nothing is drawn).
package com.amap.api.maps2d.model;

public class BitmapDescriptor {
}
