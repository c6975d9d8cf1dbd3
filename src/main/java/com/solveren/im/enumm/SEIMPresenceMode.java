/*
 * Presence modes, each paired with display text that getInfo returns; available uses its own name
 * as its text.
 */
package com.solveren.im.enumm;

public enum SEIMPresenceMode {

    available("available"),
    chat("空闲(Q我吧)"),
    away("离开"),
    xa("忙碌"),
    dnd("请勿打扰");

    private String info;
    private SEIMPresenceMode(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
