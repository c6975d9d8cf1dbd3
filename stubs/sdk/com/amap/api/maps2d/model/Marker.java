// Stand-in for the AMap 2D map SDK's marker: holds position and the app's object; showing
// its info window asks the map's InfoWindowAdapter for the window view and keeps it.
package com.amap.api.maps2d.model;

import android.view.View;

import java.util.List;

public class Marker {
    public interface Host {
        List<Marker> markers();

        View infoWindowFor(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private Object object;
    private View infoWindow;
    private boolean infoWindowShown;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void showInfoWindow() {
        infoWindow = host.infoWindowFor(this);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindow = null;
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    public void remove() {
        host.markers().remove(this);
    }
}
