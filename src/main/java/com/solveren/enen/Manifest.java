/*
 * Holds the custom permission string declared for JPush message delivery.
 */
package com.solveren.enen;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.solveren.enen.permission.JPUSH_MESSAGE";
    }
}
