/*
 * Shows WiFi hotspots as rows that come either from scan results or from bare device ids, and lets
 * the user connect to or disconnect from them through a WifiConnector. Each bound scanned row asks
 * the connector for its SSID's supplicant state. COMPLETED marks the row connected with a
 * disconnect button and records it as the current hotspot; any other state gives a connect button.
 * Connecting uses a saved configuration when one exists, otherwise it prompts for a password. The
 * connector reports back through OnWifiConnectCompleted, which redraws the list or toasts. The
 * host can then query the connected hotspot, which is checked against the bound devices unless the
 * type is "location".
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.util.WifiConnector;
import com.prisavel.app.car.view.CustomerInputDialogBuilder;
import com.solveren.enen.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WifiListAdapter extends BaseAdapter implements WifiConnector.WifiConnectListener {

    private Activity mActivity;
    /**
     * Null until a connected scanned row is bound, and never cleared when rows later bind
     * unconnected.
     */
    private HotPoint currentConnectedHotPoint;
    private List<HotPoint> results;
    private CustomerInputDialogBuilder dialogBuilder;
    private WifiConnector mWifiConnector;
    /**
     * Only compared with "location"; any other value, including null, turns on the binding check
     * in getCurrentConnectHotPointName.
     */
    private String type;
    /**
     * Only the device keys are used, matched by device id against quoted hotspot names.
     */
    private Map<Device, Account.Role> deviceRoleMap;
    private static final String TYPE_UNBIND = "未绑定";
    /**
     * Each of these labels also serves as the button's tag, and the click handler switches on that
     * tag, so the action always matches the visible label.
     */
    private static final String TYPE_LINKED = "断开连接";
    private static final String TYPE_UNLINK = "立即连接";
    private static int color_unbind = Color.parseColor("#7e848a");
    private static int color_linked = Color.parseColor("#ff0000");
    private static int color_unlink = Color.parseColor("#5991f8");
    
    public WifiListAdapter(Activity activity, List<HotPoint> results, Map<Device, Account.Role> deviceRoleMap, String type) {
        this.results = results;
        this.deviceRoleMap = deviceRoleMap;
        // Passing this as listener routes connection results back to OnWifiConnectCompleted.
        mWifiConnector = new WifiConnector(activity, this);
        this.mActivity = activity;
        this.type = type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, while getItem and getView index the list directly.
        return results == null ? 0 : results.size();
    }

    @Override
    public HotPoint getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_list, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        setItemView(holder, results.get(position));
        return convertView;
    }

    private void setItemView(Holder holder, HotPoint hotPoint) {
        // Names are kept quoted; for example the stored name "ABC" with quotes is shown as ABC.
        holder.tvWifiName.setText(hotPoint.name.replaceAll("\"", ""));
        // Rows built from a device id rather than a scan get no connect button or linked icon.
        if (!hotPoint.isScan) {
            holder.btLinkStatus.setVisibility(View.INVISIBLE);
            holder.ivLinked.setVisibility(View.INVISIBLE);

        } else {
            holder.btLinkStatus.setVisibility(View.VISIBLE);
            SupplicantState supplicantState = mWifiConnector.getSupplicantStateBySSID(hotPoint.name);
            if (supplicantState != null && supplicantState == SupplicantState.COMPLETED) {
                holder.ivLinked.setVisibility(View.VISIBLE);
                setLinkedStatus(holder, color_linked, TYPE_LINKED, hotPoint);
                // Set as a side effect of drawing, so it reflects the last connected row bound;
                // the getter rechecks its state before using it.
                currentConnectedHotPoint = hotPoint;
            } else {
                holder.ivLinked.setVisibility(View.INVISIBLE);
                setLinkedStatus(holder, color_unlink, TYPE_UNLINK, hotPoint);
            }
        }
    }

    private void setLinkedStatus(Holder holder, int color, String linkStatus, final HotPoint hotPoint) {
        holder.btLinkStatus.setText(linkStatus);
        holder.btLinkStatus.setTag(linkStatus);
        holder.btLinkStatus.setBackgroundColor(color);
        // A new listener per bind captures this row's hotspot and replaces any listener left on a
        // recycled button.
        holder.btLinkStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch ((String)v.getTag()) {
                    case TYPE_LINKED:
                        mWifiConnector.disconnect();
                        break;
                    case TYPE_UNLINK:
                        // A saved configuration is looked up by the quoted name; when there is
                        // none, the user is asked for a password instead.
                        WifiConfiguration config = mWifiConnector.getWifiConfiguration(hotPoint.name);
                        if (config != null) {
                            mWifiConnector.connect(config);
                        } else {
                            showDialog(hotPoint);
                        }
                        break;
                }
            }
        });

    }

    private void showDialog(final HotPoint point) {
        // The builder and its title and hints are made once and reused; the left button is rebound
        // on every call so it connects to the latest hotspot.
        if (dialogBuilder == null) {
            dialogBuilder = new CustomerInputDialogBuilder(mActivity);
            dialogBuilder.setTitle("请输入终端热点密码").setInputBoxHint("请输入热点密码，无则直接确认").setInputBoxTitle("密码");
        }
        dialogBuilder.setLeftButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pwd = dialogBuilder.getInput();
                // Null or empty input connects as an open network; any other input connects with
                // WPA.
                if (TextUtils.isEmpty(pwd)) {
                    mWifiConnector.connect(point.name, pwd, WifiConnector.SecurityMode.OPEN);
                } else {
                    mWifiConnector.connect(point.name, pwd, WifiConnector.SecurityMode.WPA);
                }
                dialog.dismiss();
            }
        }).setRightButton(null).show();
    }

    @Override
    public void OnWifiConnectCompleted(boolean isConnected) {
        if (isConnected) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redrawing re-queries each row's state, which also refreshes
                    // currentConnectedHotPoint.
                    WifiListAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "WIFI热点连接失败！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private boolean isBind(String ssid) {
        for (Map.Entry<Device, Account.Role> entry : deviceRoleMap.entrySet()) {
            Device device = entry.getKey();
            // The comparison uses the same quoted form as HotPoint names, so device id ABC matches
            // the name "ABC" with quotes.
            if (ssid.equals("\"" + device.getDeviceId() + "\"")) {
                return true;
            }
        }
        return false;
    }

    public String getCurrentConnectHotPointName() {
        // Returns null when no connected row has been drawn, or when the recorded one is no longer
        // COMPLETED.
        if (currentConnectedHotPoint != null && mWifiConnector.getSupplicantStateBySSID(
                currentConnectedHotPoint.name) == SupplicantState.COMPLETED) {
            // Outside "location" mode, a connected hotspot not bound to any device is reported as
            // TYPE_UNBIND rather than by name; a bound one returns its quoted name.
            if (!"location".equals(type)) {
                if (!isBind(currentConnectedHotPoint.name)) {
                    return TYPE_UNBIND;
                }
            }
            return currentConnectedHotPoint.name;
        }
        return null;
    }

    private static class Holder {
        ImageView ivLinked;
        TextView tvWifiName;
        Button btLinkStatus;

        Holder(View itemView) {
            ivLinked = (ImageView) itemView.findViewById(R.id.already_connected_textView);
            tvWifiName = (TextView) itemView.findViewById(R.id.textView);
            btLinkStatus = (Button) itemView.findViewById(R.id.connetion_btn);
        }
    }

    /**
     * Its name is always the SSID or device id wrapped in double quotes, which is the form isBind
     * and the connector lookups receive.
     */
    public static class HotPoint {
        String name;
        boolean isScan = false;
        ScanResult scanResult;

        public HotPoint(ScanResult sr) {
            this.scanResult = sr;
            this.name = String.format(Locale.CHINA, "\"%s\"", scanResult.SSID);
            isScan = true;
        }

        /**
         * Marked as not scanned, so setItemView hides its connect controls.
         */
        public HotPoint(String deviceId) {
            this.name = String.format(Locale.CHINA, "\"%s\"", deviceId);
            scanResult = null;
            isScan = false;
        }
    }
}
