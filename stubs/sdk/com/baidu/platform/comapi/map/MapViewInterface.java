// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the map view as the engine sees it, with its screen-to-geo projection.
package com.baidu.platform.comapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface MapViewInterface {
    Projection getProjection();

    interface Projection {
        GeoPoint fromPixels(int x, int y);
    }
}
