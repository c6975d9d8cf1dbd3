// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// a two-finger touch: the finger pairs the gesture code compares (start, current, pivot) and
// the Android motion event.
package com.baidu.platform.comapi.map.gesture.event;

import android.view.MotionEvent;

import com.baidu.platform.comapi.map.gesture.model.FingerPair;

public class TouchEvent {
    public FingerPair start;
    public FingerPair current;
    public FingerPair pivot;
    public MotionEvent motion;
}
