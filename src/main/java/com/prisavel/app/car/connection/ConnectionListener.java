/*
 * Callback pair that receives a result string array on success or on failure.
 */
package com.prisavel.app.car.connection;

public interface ConnectionListener {
    void onSuccess(String str[]);
    void onFail(String str[]);
}
