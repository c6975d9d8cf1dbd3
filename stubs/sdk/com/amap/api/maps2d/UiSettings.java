// Stand-in for the AMap 2D map SDK's UI controls (nothing is drawn).
package com.amap.api.maps2d;

public class UiSettings {
    /**
     * Ignored here; the real SDK shows or hides the button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
