/*
 * Holds a long paramId and an array of CanParamInfos, both set and read through plain accessors
 * with no checks.
 */
package com.torvodor.dtu.message.component;

public class CanLink {
    private long paramId;
    private CanParamInfos[] canParamInfos;

    public long getParamId() {
        return paramId;
    }

    public void setParamId(long paramId) {
        this.paramId = paramId;
    }

    /**
     * Returns the stored array itself, so changes to its elements show through this object.
     */
    public CanParamInfos[] getCanParamInfos() {
        return canParamInfos;
    }

    public void setCanParamInfos(CanParamInfos[] canParamInfos) {
        this.canParamInfos = canParamInfos;
    }
}
