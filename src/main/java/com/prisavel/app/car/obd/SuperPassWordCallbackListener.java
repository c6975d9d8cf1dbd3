/*
 * Callbacks for password send and change results, with success and error result constants.
 */
package com.prisavel.app.car.obd;

public interface SuperPassWordCallbackListener
{
    String TYPE_SUCCESS = "success";
    String TYPE_ERROR = "error";
    void onPassWordResult(String result);
    void onChangePassWordResult(String result,int sequenceId);
}
