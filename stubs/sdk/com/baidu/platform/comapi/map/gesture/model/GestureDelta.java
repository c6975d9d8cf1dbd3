// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the change between two finger pairs: scale (ratio of finger distances), angle (signed turn of
// the line between the fingers, degrees) and vector (move of their midpoint). Between a vector and
// a finger pair it is the turn from the vector to the pair's line; scale and vector stay unset.
package com.baidu.platform.comapi.map.gesture.model;

public class GestureDelta {
    public double scale;
    public double angle;
    public Vector2D vector;

    public GestureDelta(FingerPair from, FingerPair to) {
        Vector2D a = new Vector2D(from.x, from.y);
        Vector2D b = new Vector2D(to.x, to.y);
        scale = Math.hypot(b.x, b.y) / Math.hypot(a.x, a.y);
        angle = angle(a, b);
        vector = new Vector2D(from.toScreenPoint(), to.toScreenPoint());
    }

    public GestureDelta(Vector2D from, FingerPair to) {
        angle = angle(from, new Vector2D(to.x, to.y));
    }

    private static double angle(Vector2D a, Vector2D b) {
        return Math.toDegrees(Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y));
    }
}
