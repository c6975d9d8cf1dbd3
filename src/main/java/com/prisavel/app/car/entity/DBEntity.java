/*
 * Shared row-id base for the local-table entities. dbId is a primitive long, so it reads 0 until
 * set.
 */
package com.prisavel.app.car.entity;

/**
 * Base of the entities kept in the local database: dbId is the row's _id.
 */
public class DBEntity {

    private long dbId;

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }
}
