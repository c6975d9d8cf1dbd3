// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the two fingers of a touch (x and y); its screen point is their midpoint.
package com.baidu.platform.comapi.map.gesture.model;

public class FingerPair {
    public final ScreenPoint x;
    public final ScreenPoint y;

    public FingerPair(ScreenPoint x, ScreenPoint y) {
        this.x = x;
        this.y = y;
    }

    public ScreenPoint toScreenPoint() {
        return new ScreenPoint((x.x + y.x) / 2, (x.y + y.y) / 2);
    }
}
