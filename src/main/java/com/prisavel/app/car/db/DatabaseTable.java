/*
 * Base for one table: the helper binds a database into it, then create, alter and drop send their
 * SQL through db(). Subclasses supply the table name and the create and alter steps.
 */
package com.prisavel.app.car.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseTable {

    private SQLiteDatabase database;

    public void bindDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    protected final SQLiteDatabase db() {
        return database;
    }

    public abstract String name();

    public abstract void create();

    public abstract void alter(int oldVersion, int newVersion);

    public void drop() {
        final String statement = new SimpleSqlStatementBuilder().
                dropTable(name())
                .toString();
        db().execSQL(statement);
    }

    /**
     * Two tables are equal when they are the same class, so a set keeps at most one instance per
     * table class; hashCode agrees by hashing the class.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseTable
                &&o!=null
                && this.getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }


}
