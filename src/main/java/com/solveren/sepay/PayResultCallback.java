/*
 * Reports a payment's outcome: success with no data, or failure with a message string.
 */
package com.solveren.sepay;

public interface PayResultCallback {

    void onSuccess();

    void onFaile(String msg);
    String ERROR_RETURN = "error_return";
}
