// Stand-in for the Baidu map SDK's marker image (nothing is drawn).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
