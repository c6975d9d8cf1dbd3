/*
 * Message delivery states coded in steps of ten, from SENDING (10) to DESTROYED (60); setValue
 * maps a code back and defaults unknown codes to SENDING.
 */
package com.solveren.im.enumm;

public enum  SentStatus {

    SENDING(10),
    FAILED(20),
    SENT(30),
    RECEIVED(40),
    READ(50),
    DESTROYED(60);

    private int value = 1;

    private SentStatus(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }

    public static SentStatus setValue(int code) {
        for (SentStatus msgStatus : values()) {
            if (code == msgStatus.getValue()) { return msgStatus; }
        }
        return SENDING;
    }
}
