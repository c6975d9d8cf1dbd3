/*
 * Pairs an int optimalEngineSpeed with a byte optimalGear, both stored as given with no range
 * check; the byte type limits the gear to -128 through 127.
 */
package com.torvodor.dtu.message.component;

public class SafeDriveInfo {
    private int optimalEngineSpeed;
    private byte optimalGear;

    public int getOptimalEngineSpeed() {
        return optimalEngineSpeed;
    }

    public void setOptimalEngineSpeed(int optimalEngineSpeed) {
        this.optimalEngineSpeed = optimalEngineSpeed;
    }

    public byte getOptimalGear() {
        return optimalGear;
    }

    public void setOptimalGear(byte optimalGear) {
        this.optimalGear = optimalGear;
    }
}
