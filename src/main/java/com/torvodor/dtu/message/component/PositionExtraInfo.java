/*
 * Plain holder for one extra item.
 */
package com.torvodor.dtu.message.component;

/**
 * One extra item after a position record: an id byte and its value bytes.
 */
public class PositionExtraInfo {
    /**
     * short, wide enough for an id byte read as unsigned, 0 to 255.
     */
    private short id;
    private byte[] value;

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
