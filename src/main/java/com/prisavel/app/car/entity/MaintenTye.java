/*
 * Convenience subclass whose constructor only sets maintainType through MaintainType's setter. It
 * adds no fields.
 */
package com.prisavel.app.car.entity;

/**
 * The name messageBizAction.querymaintaintype's caller uses for MaintainType.
 */
public class MaintenTye extends MaintainType {

    public MaintenTye(String maintainType) {
        setMaintainType(maintainType);
    }
}
