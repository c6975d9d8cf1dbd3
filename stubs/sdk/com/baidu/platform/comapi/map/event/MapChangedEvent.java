// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the event that tells the map status changed.
package com.baidu.platform.comapi.map.event;

public class MapChangedEvent {
}
