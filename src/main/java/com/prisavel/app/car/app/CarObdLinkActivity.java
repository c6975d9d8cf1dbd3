/*
 * Lists nearby Wi-Fi hotspots whose SSID is all digits, adds the device IDs bound to the current
 * account, and opens a location or lock status screen for the hotspot picked in the list. onCreate
 * reads the mode from the intent, builds the views and registers a receiver for Wi-Fi and
 * supplicant state changes. It then requests permissions, and onPermissionsSuccess starts the
 * scan. The receiver and the search button request permissions again, so every rescan goes through
 * that same path. The mode field `type` is shared by the tabs, the list adapter and the link
 * button.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.WifiListAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.util.WifiSearcher;
import com.torvodor.dtu.handler.DtuReportDeviceInfoHandler;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarObdLinkActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * Intent extra key for the starting mode, either TYPE_LOCATION or TYPE_LOCK; a missing or
     * empty value falls back to location.
     */
    public static final String PARAM_TYPE = "type";
    public static final String TYPE_LOCATION = "location";
    public static final String TYPE_LOCK = "lock";
    private static final String TAG = CarObdLinkActivity.class.getSimpleName();

    /**
     * Current mode: refreshTab reads it, it is handed to each new adapter, and the link button
     * uses it to choose which status screen to open.
     */
    private String type;
    private TextView tabLocate;
    private TextView tabLock;
    private View wifiSearchNotification;
    private Button btSearchWifi;
    private Button btLink;
    private LinearLayout llWifiContent;
    private ListView listView;
    /**
     * Stays null until the first successful scan, so the tab handlers check it before pushing the
     * new mode into it.
     */
    private WifiListAdapter adapter;
    /**
     * Loaded lazily in the scan callback; if there is no current user it stays null and the lookup
     * is tried again on the next scan.
     */
    private Account account;

    WifiManager wifiManager;
    private WifiStateChangedReceiver wifiStateChangedReceiver;
    /**
     * Filled by ServiceUtil.resolve(this) in onCreate; it is only used by the link button.
     */
    @Resolve
    private ObdService obdService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_obd_link);
        // Must run before anything touches obdService.
        ServiceUtil.getInstance(this).resolve(this);
        type = getIntent().getStringExtra(PARAM_TYPE);
        if (TextUtils.isEmpty(type)) {
            type = TYPE_LOCATION;
        }
        initTitle();
        initView();
        initWifiReceiver();
        // No scan runs here; it starts only when onPermissionsSuccess is called.
        requestPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void initWifiReceiver() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiStateChangedReceiver = new WifiStateChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(wifiStateChangedReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unregister failure is only printed, so destruction carries on.
        try {
            unregisterReceiver(wifiStateChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTitle() {
        setTitle("终端工具");
        setRightButton(R.drawable.service_list);
    }

    private void initView() {
        tabLocate = (TextView) findViewById(R.id.tab_locate);
        tabLocate.setSelected(true);
        tabLock = (TextView) findViewById(R.id.tab_lock);
        wifiSearchNotification = findViewById(R.id.wifi_detected_notice);
        btSearchWifi = (Button) findViewById(R.id.bt_search_wifi);
        btLink = (Button) findViewById(R.id.bt_link);
        llWifiContent = (LinearLayout) findViewById(R.id.ll_wifi_content);
        listView = (ListView) findViewById(R.id.listView);
        refreshTab();
        ViewUtil.setClickListener(this, tabLocate, tabLock, btLink, btSearchWifi);
    }

    private void refreshTab() {
        if (TYPE_LOCK.equals(type)) {
            tabLocate.setSelected(false);
            tabLock.setSelected(true);
        } else {
            tabLocate.setSelected(true);
            tabLock.setSelected(false);
        }
    }

    @Override
    public int getPermissionsRequestCode() {
        return 1;
    }

    @Override
    public void onPermissionsSuccess(int requestCode) {
        wifiSearch();
    }

    /**
     * Scans only while Wi-Fi is enabled; otherwise it hides the list container and leaves the
     * current adapter as it is. Both scan callbacks change views only inside runOnUiThread.
     */
    private void wifiSearch() {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            Log.d(TAG, "wifiSearch: WIFI_STATE_ENABLED");
            llWifiContent.setVisibility(View.VISIBLE);
            WifiSearcher wifiSearcher = new WifiSearcher(getApplicationContext(), new WifiSearcher.SearchWifiListener() {

                @Override
                public void onSearchWifiFailed(WifiSearcher.ErrorType errorType) {
                    String msg;
                    // Each known error type gets its own message; any other type gets the generic
                    // "failed to start scan" message.
                    if (WifiSearcher.ErrorType.NO_WIFI_FOUND == errorType) {
                        msg = "扫描WIFI结束，没有找到任何WIFI信号";
                    } else if (WifiSearcher.ErrorType.SEARCH_WIFI_TIMEOUT == errorType) {
                        msg = "扫描WIFI超时";
                    } else {
                        msg = "发起扫描WIFI失败";
                    }

                    final String s = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wifiSearchNotification.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSearchWifiSuccess(List<ScanResult> wifiScanResults) {
                    // Filters the scan results in place, keeping only all-digit SSIDs.
                    wifiScanResults = getLegalScanResults(wifiScanResults);
                    final List<WifiListAdapter.HotPoint> hotPointList = new ArrayList<>();
                    List<String> resultsName = new ArrayList<>();
                    if (account == null) {
                        account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
                    }
                    Map<Device, Account.Role> deviceIntegerMap;
                    if (account != null) {
                        deviceIntegerMap = account.getRoles();
                    } else {
                        deviceIntegerMap = new HashMap<>();
                    }
                    // Scanned hotspots come first; quotes are stripped from their names so they
                    // compare with device IDs, e.g. "\"12345\"" becomes 12345.
                    for (ScanResult r : wifiScanResults) {
                        hotPointList.add(new WifiListAdapter.HotPoint(r));
                        resultsName.add(r.SSID.replaceAll("\"", ""));
                    }
                    // Adds each bound device whose non-empty ID was not seen in the scan as a
                    // name-only entry, so account devices show even when out of range; a device
                    // "12345" that was already scanned is not added twice.
                    for (Map.Entry<Device, Account.Role> map : deviceIntegerMap.entrySet()) {
                        String id = map.getKey().getDeviceId();
                        if (!TextUtils.isEmpty(id) && !resultsName.contains(id)) {
                            hotPointList.add(new WifiListAdapter.HotPoint(map.getKey().getDeviceId()));
                        }
                    }
                    final Map<Device, Account.Role> deviceRoleMap = deviceIntegerMap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The notice view is visible only when the merged list is empty.
                            wifiSearchNotification.setVisibility(hotPointList.isEmpty() ? View.VISIBLE : View.GONE);
                            // A new adapter is built on every scan, so any earlier selection is
                            // replaced.
                            adapter = new WifiListAdapter(CarObdLinkActivity.this, hotPointList, deviceRoleMap, type);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
            wifiSearcher.search();
        } else {
            llWifiContent.setVisibility(View.GONE);
            Log.d(TAG, "wifiSearch: llWifiContent");
        }
    }

    // Keeps only hotspots whose SSID consists of digits only
    private List<ScanResult> getLegalScanResults(List<ScanResult> results) {
        Pattern pattern = Pattern.compile("\\d+");
        // Removes entries from the caller's list through the iterator, so the argument itself is
        // changed and returned. matches() tests the whole SSID: "123" stays, while "12a3" or an
        // empty SSID is dropped.
        for (Iterator<ScanResult> iterator = results.iterator(); iterator.hasNext(); ) {
            ScanResult result = iterator.next();
            Log.d(TAG, "wifiScanResults: " + result.SSID);
            Matcher matcher = pattern.matcher(result.SSID);
            if (!matcher.matches()) {
                iterator.remove();
            }
        }
        return results;
    }

    @Override
    public void onClick(View v) {
        // The tabs switch the mode and push it into an existing adapter. The search button adds
        // CHANGE_WIFI_STATE to the permission request, so a rescan follows once permission is
        // granted.
        switch (v.getId()) {
            case R.id.tab_locate:
                type = TYPE_LOCATION;
                refreshTab();
                if (adapter != null) {
                    adapter.setType(type);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.tab_lock:
                type = TYPE_LOCK;
                refreshTab();
                if (adapter != null) {
                    adapter.setType(type);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.bt_search_wifi:
                requestPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.bt_link:
                ListAdapter adapter = listView.getAdapter();
                // Linking needs a WifiListAdapter with a selected hotspot name; otherwise a toast
                // asks the user to choose one.
                if (adapter == null || !(adapter instanceof WifiListAdapter) || TextUtils.isEmpty(((WifiListAdapter) adapter).getCurrentConnectHotPointName())) {
                    Toast.makeText(this, "请选择需要连接的终端热点", Toast.LENGTH_SHORT).show();
                    break;
                }
                String name = ((WifiListAdapter) adapter).getCurrentConnectHotPointName();
                // Clears auto-reporting and starts the OBD server service before the status screen
                // opens. Both steps run even if type matches neither known mode.
                DtuReportDeviceInfoHandler.clearAutoReport();
                obdService.startObdServerService();

                Intent intent = new Intent();
                boolean haveType = false;
                // type is never null here because onCreate defaults it. Only the two known modes
                // set haveType and launch a screen, passing the hotspot name as "terminal_name".
                switch (type) {
                    case TYPE_LOCATION:
                        haveType = true;
                        intent.setClass(this, ObdLocationStatusActivity.class);
                        intent.putExtra("terminal_name", name);
                        break;
                    case TYPE_LOCK:
                        haveType = true;
                        intent.setClass(this, ObdLockStatusActivity.class);
                        intent.putExtra("terminal_name", name);
                        break;
                    default:
                        break;
                }
                if (haveType) {
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    /**
     * A Wi-Fi on/off change always requests permissions again. A supplicant change does so only
     * when the connection has completed or disconnected, and other supplicant states are ignored.
     * Each successful request rescans through onPermissionsSuccess.
     */
    protected class WifiStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {
                requestPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED || wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED) {
                        requestPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            }
        }
    }
}
