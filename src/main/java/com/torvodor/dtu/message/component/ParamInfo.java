/*
 * Plain holder for one id–value pair.
 */
package com.torvodor.dtu.message.component;

/**
 * One parameter of a read request: a 4-byte unsigned id and its value as text.
 */
public class ParamInfo {
    /**
     * long, since a 4-byte unsigned id can reach 4294967295, beyond int.
     */
    private long paramID;
    private String value;

    public long getParamID() {
        return paramID;
    }

    public void setParamID(long paramID) {
        this.paramID = paramID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
