/*
 * Serializable pair of a time string and a boxed Double, so value can be null. Unboxing a null
 * getValue() into a double throws NullPointerException.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;

/**
 * A reading taken from the OBD box: its time and value (the total mileage).
 */
public class ObdData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String time;

    /**
     * Boxed rather than primitive, so "no reading" (null) stays distinct from a reading of 0.0.
     */
    private Double value;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
