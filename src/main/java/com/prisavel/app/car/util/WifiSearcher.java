package com.prisavel.app.car.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * One Wi-Fi scan through the WifiManager: the results, or why there are none, go to the listener
 * once. A scan that reports nothing within the time limit fails with SEARCH_WIFI_TIMEOUT.
 */
public class WifiSearcher {

    public static final long TIMEOUT_MILLIS = 20000;

    public enum ErrorType {
        /** The scan could not be started. */
        SEARCH_WIFI_FAILED,
        /** The scan ended without any network. */
        NO_WIFI_FOUND,
        /** No scan result came in time. */
        SEARCH_WIFI_TIMEOUT
    }

    public interface SearchWifiListener {
        void onSearchWifiFailed(ErrorType errorType);

        void onSearchWifiSuccess(List<ScanResult> results);
    }

    private final Context context;
    private final SearchWifiListener listener;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results == null || results.isEmpty()) {
                finish(ErrorType.NO_WIFI_FOUND, null);
            } else {
                finish(null, results);
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(ErrorType.SEARCH_WIFI_TIMEOUT, null);
        }
    };

    public WifiSearcher(Context context, SearchWifiListener listener) {
        this.context = context;
        this.listener = listener;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void search() {
        done = false;
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.startScan()) {
            finish(ErrorType.SEARCH_WIFI_FAILED, null);
            return;
        }
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    private synchronized void finish(ErrorType error, List<ScanResult> results) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacks(timeout);
        context.unregisterReceiver(receiver);
        if (error != null) {
            listener.onSearchWifiFailed(error);
        } else {
            listener.onSearchWifiSuccess(results);
        }
    }
}
