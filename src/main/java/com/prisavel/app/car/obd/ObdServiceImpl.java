/*
 * Implements ObdService by driving the DtuServer singleton and a backend ApiInvoker. startServer
 * and stopServer run on ApiInvocationTask's shared executor: starting installs a listener that,
 * once the server is up, broadcasts the listening port over UDP until a client connects, and on
 * error 0 retries on the next port, up to 8131. The service-control methods only send intents to
 * ObdServerService, which calls back into startServer or stopServer. The query methods turn
 * backend JSON into entities and return null when the backend gives no node; ECU configs are also
 * installed into EcuDataParser.
 */
package com.prisavel.app.car.obd;

import android.content.Intent;
import android.os.Environment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Fault;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.entity.SoftwareVersion;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.LogUtils;
import com.prisaren.util.MySharedPreferences;
import com.torvodor.dtu.DtuServer;
import com.torvodor.dtu.ecu.EcuDataConfig;
import com.torvodor.dtu.ecu.EcuDataParser;
import com.torvodor.dtu.exception.DtuException;
import com.torvodor.dtu.handler.DtuReportDeviceInfoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObdServiceImpl implements ObdService {

    private static final String LOG_TAG = "DtuObdServiceImpl";
    /**
     * Backend gateway used by every query and upload method.
     */
    private ApiInvoker api;
    // 服务器端口
    private int serverPort = 8111;
    /**
     * Created on the first broadcast and reused by every later one.
     */
    private MulticastSocket ms;
    /**
     * Broadcast payload prefix; the port is appended, so port 8111 gives this prefix followed by
     * "8111".
     */
    private static final String BROCAST_MSG = "ynwl_server_broadcast#";

    public ObdServiceImpl(ApiInvoker api) {
        this.api = api;
    }

    @Override
    public void sendUdpBrocast() {
        // If the socket cannot be created, the broadcast is abandoned after printing the stack
        // trace.
        if (ms == null) {
            try {
                // 使用UDP广播，通知客户端连接到指定的服务端端口号
                ms = new MulticastSocket();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            ms.setTimeToLive(4);
            // Built from the current serverPort, so a port moved forward by the retry logic is the
            // one advertised.
            byte data[] = (BROCAST_MSG + serverPort).getBytes();
            InetAddress address = InetAddress.getByName("255.255.255.255");
            // Sent to the limited broadcast address on UDP port 8099.
            DatagramPacket dataPacket = new DatagramPacket(data, data.length, address, 8099);
            ms.send(dataPacket);

            // Wait to client connect.
            while (!DtuServer.getInstance().isClientConnected() && DtuServer.getInstance().isStarted()) {
                // Blocks the thread running it, resending every 3 seconds until a client connects
                // or the server is no longer started.
                Thread.sleep(3000);
                LogUtils.d(LOG_TAG, "send udp brocast msg success");
                ms.send(dataPacket);
            }
        } catch (Exception e) {
            // An interrupt during the sleep or a send error ends the broadcasting.
            e.printStackTrace();
            LogUtils.d(LOG_TAG, "error: ", e);
        }
    }

    @Override
    public void startObdServerService() {
        // Goes through ObdServerService rather than starting the server directly, so the sticky
        // service drives the server's start and stop.
        Intent intent = new Intent(AndroidApplication.getApplication(), ObdServerService.class);
        intent.putExtra(ObdServerService.EXTRA_SERVER_ACTION, ObdServerService.EXTRA_SERVER_START);
        AndroidApplication.getApplication().startService(intent);
    }

    @Override
    public void stopObdServerService() {
        Intent intent = new Intent(AndroidApplication.getApplication(), ObdServerService.class);
        intent.putExtra(ObdServerService.EXTRA_SERVER_ACTION, ObdServerService.EXTRA_SERVER_STOP);
        // Stop is also delivered through startService; the service stops the server and then
        // itself.
        AndroidApplication.getApplication().startService(intent);
    }

    @Override
    public void startServer() {
        // 启动服务器并发送UDP广播
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                // If the server is already running, only the port is announced again.
                if (!DtuServer.getInstance().isStarted()) {
                    try {
                        // 设置回调监听器
                        DtuServer.getInstance().setListener(new DtuServer.DtuServerListener() {
                            @Override
                            public void onStart() {
                                LogUtils.d(LOG_TAG, "on dtu server start");
                                // Announcing only after onStart means clients are not told about a
                                // port before the server reports it has started.
                                sendUdpBrocast();//若启动成功，发送UDP广播让客户端连接
                            }

                            @Override
                            public void onStartException(int error) {
                                LogUtils.d(LOG_TAG, "on dtu server error: " + error);
                                // Only error code 0 leads to a port retry; any other code is just
                                // logged.
                                if (error == 0) {
                                    // 端口被占用时尝试下一个端口
                                    if (++serverPort <= 8131) {
                                        // serverPort is a field, so the increment persists:
                                        // starting from 8111, failures move it through 8112 up to
                                        // 8131; after the attempt on 8131 fails the field is left
                                        // at 8132 and no retry runs, and later startServer calls
                                        // begin from whatever value the field then holds.
                                        DtuServer.getInstance().setPort(serverPort);
                                        try {
                                            // Registers this same listener again before each retry
                                            // so the next onStart or onStartException still
                                            // reaches it.
                                            DtuServer.getInstance().setListener(this);
                                            DtuServer.getInstance().start();
                                        } catch (DtuException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });

                        // Set the port
                        DtuServer.getInstance().setPort(serverPort);
                        // 启动服务器
                        DtuServer.getInstance().start();

                    } catch (DtuException e) {
                        // A start failure thrown here is only logged and no broadcast is sent.
                        e.printStackTrace();
                    }
                } else {
                    sendUdpBrocast();
                }
            }
        });
    }

    @Override
    public void stopServer() {
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                // ECU upload is stopped first, then the listener is detached and the connected
                // flag reset before stop; once stopped, isStarted no longer holds, which ends any
                // broadcast loop still waiting for a client.
                DtuServer.getInstance().stopEcuUpload();
                // 取消回调监听
                DtuServer.getInstance().setListener(null);
                DtuServer.getInstance().setClientConnected(false);
                // 停止服务器
                DtuServer.getInstance().stop();
            }
        });
    }

    @Override
    public void sendObdMessageBySession(Object msg) {
        DtuServer.getInstance().sendMessage(msg);
    }

    @Override
    public HashMap<String, ArrayList<EcuDataConfig>> getAndUpdateEcudataConfig() {
        // When the CACHE preferences have no entry for this API, the bundled ecuconfig.dat asset
        // is parsed first, so EcuDataParser has configs even if the backend call returns nothing.
        if (!MySharedPreferences.getSharedPreferences(null, "CACHE").contains("carBizAction.queryEcudataConfig")) {
            loadInitEcudataConfig();
        }
        JsonNode node = api.invoke("carBizAction.queryEcudataConfig", (Object[]) null, true);

        HashMap<String, ArrayList<EcuDataConfig>> result = new HashMap<String, ArrayList<EcuDataConfig>>();
        processEcuData(node, result);

        // An empty result leaves the configs installed earlier, bundled or fetched, in place; the
        // caller still receives the empty map.
        if (!result.isEmpty()) {
            EcuDataParser.setConfigs(result);
        }
        return result;
    }

    /**
     * Fills result with one entry per array element, keyed by version_id and holding that
     * element's config_detail converted to EcuDataConfig. A missing or non-array config_detail
     * gives an empty list, a repeated version_id replaces the earlier entry, and input that is
     * null or not an array leaves result untouched.
     */
    private void processEcuData(JsonNode node, HashMap<String, ArrayList<EcuDataConfig>> result) {
        if (node != null && node.isArray()) {
            for (int j = 0; j < node.size(); j++) {
                String configId = node.get(j).get("version_id").asText();
                JsonNode l = node.get(j).get("config_detail");
                ArrayList<EcuDataConfig> configs = new ArrayList<EcuDataConfig>();
                if (l != null && l.isArray()) {
                    for (int i = 0; i < l.size(); i++) {
                        EcuDataConfig config = new EcuDataConfig();
                        JsonNode configNode = l.get(i);
                        config.paramId = configNode.get("var_id").asText();
                        config.param_en = configNode.get("english_name").asText();
                        config.param_cn = configNode.get("chinese_name").asText();
                        config.param_addr = configNode.get("read_address").asText();
                        config.dataLen = configNode.get("var_length").asInt();
                        // byte_sequence 0 maps to "0"; any other value maps to "1".
                        config.byteOrder = configNode.get("byte_sequence").asInt() == 0 ? "0" : "1";
                        // has_sign is the only field here checked for presence; when it is absent
                        // the value becomes "0".
                        config.hasSymbol = String.valueOf(configNode.has("has_sign") ? configNode.get("has_sign").asInt() : 0);
                        config.ratio = configNode.get("ratio").floatValue();
                        config.partialValue = configNode.get("offset").floatValue();
                        config.scale = configNode.get("precision").asInt();
                        config.param_type = configNode.get("var_type").asText();
                        config.unit = configNode.get("unit").asText();
                        configs.add(config);
                    }
                }
                result.put(configId, configs);
            }
        }
    }

    /**
     * Reads the data array of the JSON asset with the same parser used for the backend response;
     * an IO failure gives an empty map and installs nothing.
     */
    private HashMap<String, ArrayList<EcuDataConfig>> loadInitEcudataConfig() {
        HashMap<String, ArrayList<EcuDataConfig>> result = new HashMap<String, ArrayList<EcuDataConfig>>();
        try {
            InputStream input = AndroidApplication.getAppContext().getAssets().open("ecuconfig.dat");

            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(input).get("data");

            processEcuData(node, result);

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!result.isEmpty()) {
            EcuDataParser.setConfigs(result);
        }
        return result;
    }

    @Override
    public List<Fault> getFault(String spn, String fmi) {
        // SPN and FMI are sent as alternating name/value pairs.
        JsonNode node = api.invoke("carBizAction.queryFaultInfo", new Object[]{"spn_code", spn, "fmi_code", fmi});
        List<Fault> list = new ArrayList<Fault>();
        // Each array element becomes a Fault whose absent fields stay unset; a null or non-array
        // response returns null rather than an empty list, so callers can tell "no data" from "no
        // faults".
        if (node != null && node.isArray()) {
            for (int j = 0; j < node.size(); j++) {
                Fault f = new Fault();
                if (node.get(j).get("spn_code") != null) {
                    f.setSpn(node.get(j).get("spn_code").asText());
                }
                if (node.get(j).get("fmi_code") != null) {
                    f.setFmi(node.get(j).get("fmi_code").asText());
                }
                if (node.get(j).get("fault_code") != null) {
                    f.setFaultCode(node.get(j).get("fault_code").asText());
                }
                if (node.get(j).get("fault_desc") != null) {
                    f.setFaultDesc(node.get(j).get("fault_desc").asText());
                }
                if (node.get(j).get("fault_reason") != null) {
                    f.setFaultReason(node.get(j).get("fault_reason").asText());
                }
                if (node.get(j).get("spare_parts") != null) {
                    f.setSpareParts(node.get(j).get("spare_parts").asText());
                }
                if (node.get(j).get("repair_advise") != null) {
                    f.setRepairAdvise(node.get(j).get("repair_advise").asText());
                }
                list.add(f);
            }
        } else {
            list = null;
        }
        return list;
    }

    @Override
    public RankInfo getRank(HashMap<String, Object> healthReportData) {
        // The caller's map is sent as the request parameters.
        JsonNode node = api.invoke("carBizAction.healthReportCreate", healthReportData);
        RankInfo info = new RankInfo();
        // Each present field is copied; a null response returns null rather than an empty
        // RankInfo.
        if (node != null) {
            if (node.get("diagnose_id") != null) {
                info.setDiagnoseId(node.get("diagnose_id").asText());
            }
            if (node.get("oil_rank") != null) {
                info.setOilRank(node.get("oil_rank").asInt());
            }
            if (node.get("oil_ahead") != null) {
                info.setOilAhead(node.get("oil_ahead").asDouble());
            }
            if (node.get("drive_rank") != null) {
                info.setDriveRank(node.get("drive_rank").asInt());
            }
            if (node.get("drive_ahead") != null) {
                info.setDriveAhead(node.get("drive_ahead").asDouble());
            }
        } else {
            info = null;
        }
        return info;
    }

    public void uploadEcuDataFile(String uid, String filePath) {

        // filePath is resolved under external storage, e.g. "ecu_data.txt" names the file
        // ObdServiceDataRemind appends to; if the file does not exist, nothing is uploaded.
        File file = new File(Environment.getExternalStorageDirectory(), filePath);
        if (file.exists()) {
            api.invokeUpload(uid, file.toString());
        }
    }

    @Override
    public SoftwareVersion queryEcumonitorVersion() {
        JsonNode node = api.invoke("carBizAction.queryEcumonitorVersion");
        SoftwareVersion info = new SoftwareVersion();
        // A null response returns null; otherwise each absent key leaves its field unset.
        if (node != null) {
            if (node.get("version") != null) {
                // Besides filling the entity, the version string is passed to
                // DtuReportDeviceInfoHandler.
                info.setVersion(node.get("version").asText());
                // 保存软件版本号
                DtuReportDeviceInfoHandler.setVersionString(info.getVersion());
            }
            if (node.get("release_time") != null) {
                info.setTime(node.get("release_time").asText());
            }
            if (node.get("release _desc") != null) {
                info.setDesc(node.get("release _desc").asText());
            }
            if (node.get("download_url") != null) {
                info.setUrl(node.get("download_url").asText());
            }
        } else {
            info = null;
        }
        return info;
    }
}
