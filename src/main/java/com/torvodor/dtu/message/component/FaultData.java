/*
 * Records a fault type, a faultNum and a byte array faultUnit; the array is kept and returned by
 * reference, not copied.
 */
package com.torvodor.dtu.message.component;

public class FaultData {
    private short faultType;
    /**
     * Set separately from faultUnit; nothing here keeps it equal to that array's length.
     */
    private short faultNum;
    private byte[] faultUnit;

    public byte[] getFaultUnit() {
        return faultUnit;
    }

    public void setFaultUnit(byte[] faultUnit) {
        this.faultUnit = faultUnit;
    }

    public short getFaultType() {
        return faultType;
    }

    public void setFaultType(short faultType) {
        this.faultType = faultType;
    }

    public short getFaultNum() {
        return faultNum;
    }

    public void setFaultNum(short faultNum) {
        this.faultNum = faultNum;
    }
}
