/*
 * Lists Wi-Fi scan results as rows, each showing the SSID and one button whose label, colour and
 * click action depend on the device's current Wi-Fi state. setData must be called before the
 * adapter is attached, because getCount and getItem read the list directly. Pressing connect on an
 * unconfigured network opens a password dialog that gets the shared Handler and the scan list.
 * Pressing it on a configured network adds it through WifiAdmin and stores the returned value in
 * result, so a later getView call hides LoadingView when result is 1. The row for the connected
 * access point offers disconnect, and the other rows warn that another network is in use.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.view.LoadingView;
import com.solveren.enen.R;

import java.util.List;

public class WifiInformationListAdapter extends BaseAdapter {

	private Context context;
	private List<ScanResult> list;
	/**
	 * Created lazily on the first getView call. connectWifi reads it, but connectWifi is only
	 * reached from listeners set in getView, so the field is filled by then.
	 */
	private WifiAdmin wifiAdmin;
	private Handler mHandler;
	/**
	 * Set by connectWifi from wifiAdmin.addNetwork or from outside by setConnectedResult. Each
	 * getView call hides the loading view while it equals 1.
	 */
	private  int result;
	

	public WifiInformationListAdapter(Context context,Handler mHandler) {
		this.context = context;
		this.mHandler=mHandler;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public ScanResult getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position,  View convertView, ViewGroup parent) {
		final ScanResult scanResult = getItem(position);
		ViewHolder holder;
		// A recycled row is reused only if it carries a ViewHolder tag. Otherwise a fresh row is
		// inflated and its holder is attached as the tag.
		if (convertView != null && (holder = (ViewHolder) convertView.getTag()) != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.item_wifi_list, null);
			holder = new ViewHolder();
			holder.alreadyConnected = (ImageView) convertView.findViewById(R.id.already_connected_textView);
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			holder.bt = (Button) convertView.findViewById(R.id.connetion_btn);
			convertView.setTag(holder);
		}
		
		holder.textView.setText(scanResult.SSID);
		holder.bt.setFocusable(true);
		// The BSSID on the button tag is read back later as wifibssid.
		holder.bt.setTag(scanResult.BSSID);
		
		if (wifiAdmin == null) {
			wifiAdmin = new WifiAdmin(context);
		}

		// Default connect action. The CONNECTED and DISCONNECTED branches below replace it, so it
		// survives only for other states such as CONNECTING.
		holder.bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				connectWifi(scanResult.SSID);
			}
		});
		
		final ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is the state of the Wi-Fi network as a whole, so every row sees the same value
		// during one refresh.
		NetworkInfo.State wifi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			final WifiManager mWifiManager =(WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			String bssid= mWifiManager.getConnectionInfo().getBSSID();
			final int netID = mWifiManager.getConnectionInfo().getNetworkId();
			
			String wifibssid = (String) holder.bt.getTag();
			
			// Only the row whose BSSID equals the connected access point's gets the visible
			// connected mark and the red disconnect button. Reaching this row also means a
			// connection finished, so the loading view is dismissed.
			if (bssid.equals(scanResult.BSSID)) {
				LoadingView.dimiss();
				holder.bt.setText("断开连接");
				holder.bt.setBackgroundColor(Color.RED);
				holder.alreadyConnected.setVisibility(View.VISIBLE);
				holder.bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Disconnects, then calls disableNetwork on the network id captured when
						// this row was bound, once per saved configuration, and then persists the
						// configuration.
						mWifiManager.disconnect();
						List<WifiConfiguration> configurationLists =mWifiManager.getConfiguredNetworks();
						for(WifiConfiguration wifiConfiguration : configurationLists){ 
						int networkId = wifiConfiguration.networkId; 
						mWifiManager.disableNetwork(netID);
						}
						mWifiManager.saveConfiguration(); 
					}
				});
			} else {
				// Another access point is connected, so this button only shows a toast asking the
				// user to disconnect first.
				holder.bt.setText("立即连接");
				holder.alreadyConnected.setVisibility(View.INVISIBLE);
				holder.bt.setBackgroundColor(Color.rgb(0x7e, 0x84, 0x8a));
				holder.bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(context, "已经连接其他终端,请断开后重试", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} 
		// With Wi-Fi disconnected every row offers connect. For any other state, a recycled row
		// keeps the label and colour from its previous bind.
		if (wifi == NetworkInfo.State.DISCONNECTED) {
			holder.bt.setText("立即连接");
			holder.alreadyConnected.setVisibility(View.INVISIBLE);
			holder.bt.setBackgroundColor(Color.rgb(0x7e, 0x84, 0x8a));
			holder.bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					connectWifi(scanResult.SSID);
				}
			});
		}
		
		// A result of 1 hides the loading view on every bind, whatever the Wi-Fi state is.
		if (result==1) {
			LoadingView.dimiss();
		}

		return convertView;
	}

	public void setData(List<ScanResult> list) {
		this.list = list;
	}

	/**
	 * Caches the row's child views. getView fills only textView, bt and alreadyConnected.
	 */
	private static class ViewHolder {
		ImageView imageView;
		TextView textView;
		TextView signalStrenth;
		ImageView alreadyConnected;
		Button bt;
	}
	
	/**
	 * Takes effect the next time a row is bound.
	 */
	public void setConnectedResult(int result){
		this.result=result;
	}
	
	/**
	 * IsExsits looks up a saved configuration by SSID. If it returns null, a password dialog is
	 * shown. Otherwise the network is added and LoadingView stays up until a later bind dismisses
	 * it.
	 */
	private void connectWifi(String ssid){
		WifiConfiguration wifiConfiguration =wifiAdmin.IsExsits(ssid);
		
        if (wifiConfiguration == null) { 
        	//没有该网络配置文件，没有连接过该网络，创建，取得配置文件
        	WifiConnectPassowrdDialog myDialog = new WifiConnectPassowrdDialog(context, mHandler, list);
        	myDialog.showWaiterAuthorizationDialog(ssid);
        }
        else {
        	//已经连接过该网络，直接根据配置连接到该网络
        	result=wifiAdmin.addNetwork(wifiConfiguration); 
        	LoadingView.show(context);
        }
	}
}
