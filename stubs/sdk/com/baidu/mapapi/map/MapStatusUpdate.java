// Stand-in for the Baidu map SDK's camera change: a new centre and zoom, or bounds to fit.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    MapStatus applyTo(MapStatus current) {
        if (bounds == null) return new MapStatus(target, zoom, null);
        if (bounds.northeast == null) return current;
        // Keeps the current zoom; the real fit zooms to show the bounds.
        return new MapStatus(bounds.getCenter(), current.zoom, bounds);
    }
}
