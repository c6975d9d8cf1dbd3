/*
 * Plain holder for one record: the time string and the content bytes, both stored and returned as
 * given, with no copy.
 */
package com.torvodor.dtu.message.component;

/**
 * One transparent-upload record: a BCD time and its content bytes.
 */
public class DataInfo {
    private String time;
    private byte[] content;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
