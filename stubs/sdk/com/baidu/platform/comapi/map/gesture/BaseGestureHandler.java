// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the base of the engine's gesture handlers: a handler works on a map controller.
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.event.TouchEvent;
import com.baidu.platform.comapi.map.gesture.model.Velocity;

public abstract class BaseGestureHandler {
    protected final MapController controller;

    public BaseGestureHandler(MapController controller) {
        this.controller = controller;
    }

    public abstract void onGestureStart(TouchEvent eventInput);

    public abstract void onGestureChange(TouchEvent eventInput);

    public abstract void onFling(TouchEvent eventInput, Pair<Velocity, Velocity> velocityPair);
}
