// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the event that asks the compass to reset.
package com.baidu.platform.comapi.map.event;

public class CompassResetEvent {
}
