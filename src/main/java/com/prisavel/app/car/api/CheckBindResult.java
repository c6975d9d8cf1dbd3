/*
 * Plain data holder with a monitor flag and a message, both public mutable fields.
 */
package com.prisavel.app.car.api;

public class CheckBindResult {

    public boolean isMonitor;
    public String message;

}
