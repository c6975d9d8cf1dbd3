// Stand-in for the AMap 2D map SDK's marker image factory.
package com.amap.api.maps2d.model;

import android.view.View;

public class BitmapDescriptorFactory {
    /**
     * Ignores the view, which the real factory draws into the image.
     */
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor();
    }
}
