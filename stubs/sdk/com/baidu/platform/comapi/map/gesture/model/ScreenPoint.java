// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// a point on the screen in pixels.
package com.baidu.platform.comapi.map.gesture.model;

public class ScreenPoint {
    public final double x;
    public final double y;

    public ScreenPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
