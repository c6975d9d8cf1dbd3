/*
 * Notified by SavaOilDriveRemind, which hands the same config list and value map to every
 * registered listener.
 */
package com.prisavel.app.car.obd;

import com.torvodor.dtu.ecu.EcuDataConfig;

import java.util.HashMap;
import java.util.List;

/**
    连接client的callback的接口，是可以接受值变化和client断开连接的回调
 **/
public interface DtuValueChangCallbackListener
{
    void onValueChang(List<EcuDataConfig> obdDataList, final HashMap<String, Double> values);

    void onDtuClientClosed();

    void needUpdate(boolean update);
}
