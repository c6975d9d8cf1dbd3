/*
 * Checked exception with an optional error message; the no-argument form leaves the message null.
 */
package com.solveren.sepay.core.exception;

public class PayTypeException extends Exception {
    public PayTypeException(String errorMsg) {
        super(errorMsg);
    }

    public PayTypeException() {
    }
}
