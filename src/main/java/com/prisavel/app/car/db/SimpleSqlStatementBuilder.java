/*
 * Builds SQLite statement text by string concatenation. createTable, selectFrom and dropTable each
 * return a fresh builder, and its toString renders the statement. Table names, column names and
 * clauses are inserted exactly as passed, with no quoting, so callers must supply text that is
 * already valid SQL. CreateStatementBuilder keeps columns in call order and marks the primary key
 * and autoincrement columns by name. SelectStatementBuilder starts from * and allows one WHERE and
 * one ORDER BY clause.
 */
package com.prisavel.app.car.db;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A simple, unrestricted SQL statement builder.
 */
public final class SimpleSqlStatementBuilder {

    /**
     * Types are written into CREATE TABLE by their enum name, so INTEGER is rendered as the text
     * INTEGER.
     */
    public enum SqliteField {

        NULL, INTEGER, REAL, TEXT, BLOB

    }

    public static class CreateStatementBuilder {

        /**
         * Parallel lists where index i of each describes the same column; toString checks that
         * their sizes match.
         */
        private ArrayList<String> fieldNames = new ArrayList<>();
        private ArrayList<SqliteField> fieldTypes = new ArrayList<>();
        private final String tableName;
        /**
         * Matched against each field name with equals: a name that is not among the fields adds no
         * constraint, and null never matches.
         */
        private String pkField;
        private String aiField;

        private CreateStatementBuilder(final String tableName) {
            this.tableName = tableName;
        }

        /**
         * Duplicate names are not rejected; each call appends one more column.
         */
        public CreateStatementBuilder field(final String fieldName, final SqliteField fieldType) {
            fieldNames.add(fieldName);
            fieldTypes.add(fieldType);

            return this;
        }

        public CreateStatementBuilder pk(final String fieldName) {
            this.pkField = fieldName;
            return this;
        }

        public CreateStatementBuilder autoincrement(final String fieldName) {
            this.aiField = fieldName;
            return this;
        }

        /**
         * Example: createTable("t").field("_id", INTEGER).field("code",
         * TEXT).pk("_id").autoincrement("_id") renders CREATE TABLE IF NOT EXISTS t(_id INTEGER
         * PRIMARY KEY AUTOINCREMENT, code TEXT); and, because of IF NOT EXISTS, running it on an
         * existing table changes nothing.
         */
        @Override
        public String toString() {
            assertInvariant();
            final StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(tableName);
            builder.append('(');
            final int max = fieldNames.size();
            for (int i = 0; i < max; ++i) {
                // The separator is skipped after the last column, so the list closes without a
                // trailing comma.
                final boolean isLast = (i == (max - 1));
                final String fieldName = fieldNames.get(i);
                final SqliteField fieldType = fieldTypes.get(i);
                final boolean isPK = fieldName.equals(pkField);
                final boolean isAI = fieldName.equals(aiField);

                builder.append(fieldName).append(' ')
                        .append(fieldType.toString());
                if (isPK) {
                    builder.append(" PRIMARY KEY");
                }
                if (isAI) {
                    builder.append(" AUTOINCREMENT");
                }
                if (!isLast) {
                    builder.append(", ");
                }
            }
            builder.append(");");
            return builder.toString();
        }

        /**
         * Throws IllegalStateException when the list sizes differ or there are no columns, before
         * any text is built.
         */
        private void assertInvariant() {
            if (fieldNames.size() != fieldTypes.size()) {
                throw new IllegalStateException(
                        "Number of field names should equal to number of field types.");
            }
            if (fieldNames.size() == 0) {
                throw new IllegalStateException("A table should have at least one column.");
            }
        }

    }

    public static class SelectStatementBuilder {

        /**
         * Starts as the single entry *, which selects every column.
         */
        private ArrayList<String> selection = new ArrayList<>();
        private final String tableName;
        private String where;
        private String orderBy;

        private SelectStatementBuilder(final String tableName) {
            this.tableName = tableName;
            selection.add("*");
        }

        public SelectStatementBuilder pick(final String... fields) {
            // The first pick replaces the default *, and later picks append, so
            // pick("a").pick("b") selects a, b.
            if (selection.size() == 1 && selection.get(0).equals("*")) {
                selection.clear();
            }
            for (int i = 0; i < fields.length; ++i) {
                selection.add(fields[i]);
            }
            return this;
        }

        public SelectStatementBuilder pickAll() {
            selection.clear();
            selection.add("*");
            return this;
        }

        /**
         * A second call throws UnsupportedOperationException instead of replacing or combining the
         * first clause; passing null leaves the clause unset.
         */
        public SelectStatementBuilder where(final String whereClause) {
            if (where != null) {
                throw new UnsupportedOperationException("WHERE clause can be set only once.");
            }
            where = whereClause;
            return this;
        }

        public SelectStatementBuilder orderBy(final String orderByClause) {
            if (orderBy != null) {
                throw new UnsupportedOperationException("ORDER BY clause can be set only once.");
            }
            this.orderBy = orderByClause;
            return this;
        }

        /**
         * Goes through orderBy, so this uses up the single allowed ORDER BY; orderByAsc("date")
         * stores the clause date ASC.
         */
        public SelectStatementBuilder orderByAsc(final String column) {
            return orderBy(column + " ASC");
        }

        public SelectStatementBuilder orderByDesc(final String column) {
            return orderBy(column + " DESC");
        }

        /**
         * Example: selectFrom("t").pick("a", "b").where("x=1").orderByDesc("a") gives SELECT a, b
         * FROM t WHERE x=1 ORDER BY a DESC;
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("SELECT ")
                    .append(TextUtils.join(", ", selection))
                    .append(" FROM ").append(tableName);
            if (where != null) {
                builder.append(" WHERE ").append(where);
            }
            if (orderBy != null) {
                builder.append(" ORDER BY ").append(orderBy);
            }
            return builder.append(';').toString();
        }

    }

    public static class DropStatementBuilder {

        private final String tableName;

        private DropStatementBuilder(final String tableName) {
            this.tableName = tableName;
        }

        /**
         * Because of IF EXISTS, dropping a missing table does nothing instead of raising an error.
         */
        @Override
        public String toString() {
            return "DROP TABLE IF EXISTS " + tableName + ";";
        }
    }

    /**
     * Each factory returns a new builder, so one SimpleSqlStatementBuilder can start several
     * statements that share no state.
     */
    public CreateStatementBuilder createTable(final String tableName) {
        return new CreateStatementBuilder(tableName);
    }

    public DropStatementBuilder dropTable(final String tableName) {
        return new DropStatementBuilder(tableName);
    }

    public SelectStatementBuilder selectFrom(final String tableName) {
        return new SelectStatementBuilder(tableName);
    }

}
