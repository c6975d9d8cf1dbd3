/*
 * Wraps WifiManager for saved networks, storing and comparing SSIDs in the double-quoted form
 * WifiManager uses. A typical flow is CreateWifiInfo, which also deletes any saved entry with that
 * SSID, then addNetwork, which saves the new configuration and asks the system to switch to it.
 * IsExsits is the lookup the other methods build on.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Saved Wi-Fi configurations: building one from SSID and password, finding, adding (and
 * connecting) and removing them. SSIDs are given without quotes.
 */
public class WifiAdmin {

    /** CreateWifiInfo type: no password. */
    public static final int TYPE_NO_PASS = 1;
    /** CreateWifiInfo type: WEP key. */
    public static final int TYPE_WEP = 2;
    /** CreateWifiInfo type: WPA passphrase. */
    public static final int TYPE_WPA = 3;

    /**
     * Taken from the application context, so the instance does not keep an Activity alive.
     */
    private final WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds the configuration and connects to it: -1 when it could not be added, 1 when the
     * connection was started, 0 when it was saved but could not be enabled.
     */
    public int addNetwork(WifiConfiguration wcg) {
        // A saved configuration (from IsExsits) already has its network id; a new one gets it here.
        int netId = wcg.networkId != -1 ? wcg.networkId : mWifiManager.addNetwork(wcg);
        // WifiManager.addNetwork returns -1 on failure, and that value is passed on as the failure
        // code. A new WifiConfiguration starts with networkId -1, so configurations from
        // CreateWifiInfo are always added.
        if (netId == -1) {
            return -1;
        }
        // Passing true to enableNetwork disables the other saved networks, so the system tries
        // this one.
        return mWifiManager.enableNetwork(netId, true) ? 1 : 0;
    }

    /**
     * A new configuration for the SSID; a saved one of the same SSID is removed first.
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiManager keeps SSIDs in double quotes, so Home is stored as "Home" with quotes.
        // IsExsits compares in the same form.
        config.SSID = "\"" + SSID + "\"";
        // Removing the saved entry first keeps addNetwork from creating a second configuration
        // with the same SSID. This happens before the type is looked at.
        removeWifiConfiguratonBySSID(SSID);
        // Any type other than TYPE_WEP or TYPE_WPA, including TYPE_NO_PASS, gives an open network
        // with key management NONE.
        if (Type == TYPE_WEP) {
            // The WEP key is quoted like the SSID. Slot 0 is used for sending, with shared-key
            // authentication.
            config.wepKeys[0] = "\"" + Password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (Type == TYPE_WPA) {
            // The WPA passphrase is quoted so WifiManager treats it as text, with key management
            // WPA_PSK.
            config.preSharedKey = "\"" + Password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * The saved configuration of the SSID, or null.
     */
    public WifiConfiguration IsExsits(String SSID) {
        // getConfiguredNetworks can return null, for example while Wi-Fi is off. That is treated
        // as no match.
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Only the first configuration with this SSID is returned.
                if (("\"" + SSID + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    public void removeWifiConfiguratonBySSID(String SSID) {
        WifiConfiguration config = IsExsits(SSID);
        if (config != null) {
            // Uses the network id of the configuration found. If none exists, nothing is removed.
            mWifiManager.removeNetwork(config.networkId);
        }
    }
}
