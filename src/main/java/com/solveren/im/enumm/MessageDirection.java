/*
 * Tags a message as sent (1) or received (2); setValue turns a stored code back into a constant
 * and treats any unknown code as SEND.
 */
package com.solveren.im.enumm;

public enum MessageDirection {

    SEND(1), RECEIVE(2);

    private int value = 1;

    private MessageDirection(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    public static MessageDirection setValue(int code) {
        for (MessageDirection msgDirection : values()) {
            if (code == msgDirection.getValue()) { return msgDirection; }
        }
        return SEND;
    }
}
