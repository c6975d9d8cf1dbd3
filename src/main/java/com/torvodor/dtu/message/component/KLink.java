/*
 * Mirrors CanLink for KParamInfos: a long paramId plus an array that is stored and returned by
 * reference, with no checks on either.
 */
package com.torvodor.dtu.message.component;

public class KLink {
    private long paramId;
    private KParamInfos[] kParamInfos;

    public long getParamId() {
        return paramId;
    }

    public void setParamId(long paramId) {
        this.paramId = paramId;
    }

    public KParamInfos[] getKParamInfos() {
        return kParamInfos;
    }

    public void setKParamInfos(KParamInfos[] kParamInfos) {
        this.kParamInfos = kParamInfos;
    }
}
