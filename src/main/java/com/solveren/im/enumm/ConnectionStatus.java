/*
 * Maps connection states to an integer code and a message: zero and positive codes mark progress
 * states, and negative codes mark closed or failed ones.
 */
package com.solveren.im.enumm;

public enum ConnectionStatus {

    CONNECTED(0, "Connect Success."), CONNECTING(1, "Connecting"),RECONNECTING_IN(2,"reconnectingIn."),
    AUTHENTICATED(3,"authenticated."),
    RECONNECT_SUCCESS(4,"reconnect successful."),
    DISCONNECTED(-1, "disconnected."),CONNECTING_CLOSE_ON_ERROR(-2, "connection close on error."),KICKED_OFFLINE_BY_OTHER_CLIENT(-3, "Login on the other device, and be kicked offline."),RECONNECTION_FAILED(-4, "disconnected."),NETWORK_UNAVAILABLE(-5, "Network is unavailable."),
    SYSTEM_SHUTDOWN(-6,"system shutdown"),
    UNAUTHORIZED(-7,"SSL Authorized fail"),
    UNKNOWN(-8, "Unknown error.");


    private int code;
    private String msg;
    ConnectionStatus(int code, String msg){
        this.code = code;
        this.msg = msg;
    }

    public int getValue() {
        return this.code;
    }

    public String getMessage() { return this.msg; }

    /**
     * Searches values() in order for a matching code; a code that no constant carries, such as 5,
     * returns UNKNOWN rather than null.
     */
    public static ConnectionStatus setValue(int code) {
        for (ConnectionStatus connectionStatus : values()) {
            if (code == connectionStatus.getValue()) { return connectionStatus; }
        }
        return UNKNOWN;
    }
}
