/*
 * Contract for controlling the DTU server and its UDP announcement, sending messages to the
 * connected client, and querying the backend for ECU configuration, fault descriptions, health
 * ranking, data file uploads and the monitor software version.
 */
package com.prisavel.app.car.obd;

import com.prisavel.app.car.entity.Fault;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.entity.SoftwareVersion;
import com.torvodor.dtu.ecu.EcuDataConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface ObdService {

    void sendUdpBrocast();

    void startObdServerService();

    void stopObdServerService();

    void startServer();

    void stopServer();

    void sendObdMessageBySession(Object msg);

    HashMap<String, ArrayList<EcuDataConfig>> getAndUpdateEcudataConfig();

    List<Fault> getFault(String spn, String fmi);

    RankInfo getRank(HashMap<String, Object> params);

    public void uploadEcuDataFile(String uid, String filePath);

    SoftwareVersion queryEcumonitorVersion();
}
