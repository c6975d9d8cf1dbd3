package com.prisavel.app.car.util;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Connects to a Wi-Fi hot point (the OBD box's) through the WifiManager and tells the listener,
 * from a worker thread, whether the connection was made within the time limit. SSIDs are given in
 * double quotes, as WifiManager reports them.
 */
public class WifiConnector {

    public static final long CONNECT_TIMEOUT_MILLIS = 15000;
    private static final long POLL_MILLIS = 500;

    public enum SecurityMode {
        OPEN, WEP, WPA
    }

    public interface WifiConnectListener {
        void OnWifiConnectCompleted(boolean isConnected);
    }

    private final WifiManager wifiManager;
    private final WifiConnectListener listener;

    public WifiConnector(Context context, WifiConnectListener listener) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.listener = listener;
    }

    private static String quote(String ssid) {
        return ssid.startsWith("\"") ? ssid : "\"" + ssid + "\"";
    }

    /**
     * The supplicant state of the current connection if it is to this SSID, else null.
     */
    public SupplicantState getSupplicantStateBySSID(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && quote(ssid).equals(quote(String.valueOf(info.getSSID())))) {
            return info.getSupplicantState();
        }
        return null;
    }

    /**
     * The saved configuration of this SSID, or null.
     */
    public WifiConfiguration getWifiConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quote(ssid).equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    public void connect(WifiConfiguration config) {
        enableAndWait(config.networkId, config.SSID);
    }

    /**
     * Saves a configuration for the SSID (the password as WEP key or WPA passphrase, unused for
     * OPEN) and connects to it.
     */
    public void connect(String ssid, String password, SecurityMode mode) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        switch (mode) {
            case WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case WPA:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        enableAndWait(wifiManager.addNetwork(config), config.SSID);
    }

    public void disconnect() {
        wifiManager.disconnect();
    }

    private void enableAndWait(final int networkId, final String ssid) {
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            listener.OnWifiConnectCompleted(false);
            return;
        }
        wifiManager.reconnect();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MILLIS;
                while (System.currentTimeMillis() < end) {
                    if (getSupplicantStateBySSID(ssid) == SupplicantState.COMPLETED) {
                        listener.OnWifiConnectCompleted(true);
                        return;
                    }
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                listener.OnWifiConnectCompleted(false);
            }
        }).start();
    }
}
