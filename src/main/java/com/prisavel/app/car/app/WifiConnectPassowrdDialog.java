/*
 * Shows a dialog that asks for the password of a given Wi-Fi network and tries to add that network
 * through WifiAdmin. The connect button stores the network id from addNetwork in result.
 * getConnectResult returns that value afterwards, and 0 before any attempt.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.LoadingView;
import com.solveren.enen.R;

import java.lang.reflect.Field;
import java.util.List;

public class WifiConnectPassowrdDialog {

	private int result;
	private Context context;
	private List<ScanResult> list;
	private Handler mHandler;
	private EditText etPassword;
	CustomerDialogBuilder cdb;

	public WifiConnectPassowrdDialog(Context context, Handler mHandler, List<ScanResult> list) {
		this.context = context;
		this.mHandler = mHandler;
		this.list = list;
	}

	public void showWaiterAuthorizationDialog(final String ssid) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View textEntryView = inflater.inflate(R.layout.wif_connect_dialog, null);

		// The context passed to the constructor must be an Activity, since it is cast here.
		cdb = new CustomerDialogBuilder((Activity) context);
		cdb.getRootView().setBackgroundColor(Color.rgb(0xf5, 0xf6, 0xf8));
		etPassword = (EditText) textEntryView.findViewById(R.id.etPWD);
		cdb.setTitle("连接到" + ssid);
		cdb.setContentView(textEntryView);
		cdb.setRightButton("连接", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = etPassword.getText().toString().trim();
				// The trimmed password must have at least 8 characters; a shorter one only shows a
				// toast, and nothing is added or dismissed here.
				if (password.length() < 8) {
					Toast.makeText(context, "密码长度小于8", Toast.LENGTH_SHORT).show();
				} else {
					WifiAdmin wifiAdmin = new WifiAdmin(context);
					// CreateWifiInfo receives the SSID, the password and type 3. When addNetwork
					// returns -1, the configurations saved under that SSID are removed.
					result = wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssid, password, 3));
					if (result == -1) {
						wifiAdmin.removeWifiConfiguratonBySSID(ssid);
					}
					dialog.dismiss();
					// The loading view is shown after the dialog is dismissed.
					LoadingView.show(context);
				}
			}
		});
		cdb.setLeftButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Force the dialog's internal showing flag so dismiss() actually closes it
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// dismiss and cancel run again after the reflection block, so the dialog is closed
				// even when that block throws.
				dialog.dismiss();
				dialog.cancel();
			}
		});
		cdb.show();
		cdb.editTextShowKeyboard();
	}

	public int getConnectResult() {
		return result;
	}
}
