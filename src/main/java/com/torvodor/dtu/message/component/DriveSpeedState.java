/*
 * Pairs a speed with a state, both shorts stored as given, so each holds -32768 to 32767 and
 * defaults to 0.
 */
package com.torvodor.dtu.message.component;

public class DriveSpeedState {
    private short speed;
    private short state;

    public short getSpeed() {
        return speed;
    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }
}
