// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the vector from one screen point to another.
package com.baidu.platform.comapi.map.gesture.model;

public class Vector2D {
    public final double x;
    public final double y;

    public Vector2D(ScreenPoint from, ScreenPoint to) {
        x = to.x - from.x;
        y = to.y - from.y;
    }
}
