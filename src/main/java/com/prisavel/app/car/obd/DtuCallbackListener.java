/*
 * Receives uploaded fault codes and raw ECU data text from the DTU.
 */
package com.prisavel.app.car.obd;

import com.torvodor.dtu.message.DtuUploadFaultCode;

public interface DtuCallbackListener {

    void saveFaultCode(DtuUploadFaultCode faultCodeBean);

    void getEcuData(String ecuData);

}
