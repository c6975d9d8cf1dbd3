// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// a finger's velocity in pixels per second.
package com.baidu.platform.comapi.map.gesture.model;

public class Velocity {
    public final double x;
    public final double y;

    public Velocity(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
