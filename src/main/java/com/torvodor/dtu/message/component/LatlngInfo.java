package com.torvodor.dtu.message.component;

/**
 * One vertex of a PolygonInfo.
 */
public class LatlngInfo {
}
