// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the engine's map status: the values the gesture code reads and sets.
package com.baidu.platform.comapi.map;

public class MapStatus {
    public float level;
    public int rotation;
    public int overlooking;
    public double centerPtX;
    public double centerPtY;
    public float xOffset;
    public float yOffset;
    public int hasAnimation;
    public int animationTime;
}
