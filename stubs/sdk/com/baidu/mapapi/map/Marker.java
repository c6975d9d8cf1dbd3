// Stand-in for the Baidu map SDK's marker: holds its position and the app's extra info.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private LatLng position;

    Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void hideInfoWindow() {
        if (map != null) map.hideInfoWindow();
    }
}
