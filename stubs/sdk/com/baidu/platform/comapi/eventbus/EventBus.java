// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the engine's event bus; nothing listens, it holds the last event posted.
package com.baidu.platform.comapi.eventbus;

public class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    public Object lastEvent;

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        lastEvent = event;
    }
}
