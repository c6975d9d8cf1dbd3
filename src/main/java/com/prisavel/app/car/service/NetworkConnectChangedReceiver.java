/*
 * Reacts to Wi-Fi connection broadcasts by compressing an ECU data text file on external storage
 * into a .gz file and uploading it for the current account. onReceive checks for a CONNECTED state
 * and an SSID prefix, then GZIPcompress runs the work in an ApiInvocationTask. Compression and
 * upload run in the background step. When that step returns null, both files are deleted in
 * onPostExecuteInternal. The two File fields carry the paths from one step to the other.
 */
package com.prisavel.app.car.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
	private static final String GZ = ".gz";
	private static final String ECU_DATA_TXT = "ecu_data.txt";
	/**
	 * Set in doInBackgroundInternal and read in onPostExecuteInternal. They belong to the receiver
	 * instance, so overlapping runs on one receiver share them.
	 */
	private File file;
	private File gz;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				boolean isConnected = state == NetworkInfo.State.CONNECTED;
				if (isConnected) {
					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// 当前连接信息
					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						String ssid = wi.getSSID();
						// getSSID normally wraps the name in double quotes, so substring(1,3)
						// takes the name's first two characters. A name starting with "yn" skips
						// the work, while an empty or very short SSID still runs it.
						if (!TextUtils.isEmpty(ssid) && ssid.length() >= 3) {
                            String ssidPrefix = ssid.substring(1,3);
                            if (!"yn".equals(ssidPrefix)) {
                                GZIPcompress();
                            }
						} else {
							GZIPcompress();
						}
					}
				}
			}
		}

	}

	public void GZIPcompress() {
		new ApiInvocationTask<Void, String>(null) {

			@Override
			protected String doInBackgroundInternal(Void... params) {
				// Without mounted storage, compression is skipped, but an existing .gz is still
				// looked for below.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					file = new File(Environment.getExternalStorageDirectory(), ECU_DATA_TXT);
					// A missing text file also falls through, so a .gz left by an earlier run can
					// still be uploaded.
					if (file.exists()) {
						BufferedReader in = null;
						try {
							in = new BufferedReader(
									new InputStreamReader(new FileInputStream(file.toString()), "GBK"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						BufferedOutputStream out = null;
						try {
							out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file.toString() + ".gz")));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						int c;
						boolean failed = in == null || out == null;
						try {
							// If either stream failed to open above, the copy is skipped and the
							// task returns "error".
							if (!failed) {
								while ((c = in.read()) != -1) {
									// Each character is decoded as GBK and re-encoded as GBK one
									// at a time, so the archive holds the same GBK text.
									out.write(String.valueOf((char) c).getBytes("GBK"));
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							failed = true;
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
						}

						// The streams are closed separately, so a failed close on one still closes
						// the other. A failed close of the gzip stream marks the run failed,
						// because closing writes the archive's trailer.
						try {
							if (in != null) {
								in.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
						}
						// Returning "error" keeps both files, since onPostExecuteInternal deletes
						// only on a null or empty result.
						if (failed) {
							return "error";
						}
					}
				}
				gz = new File(Environment.getExternalStorageDirectory(), ECU_DATA_TXT + GZ);
				if (gz.exists()) {
					AndroidApplication app = AndroidApplication.getApplication();
					AccountService accountService = app.getService(AccountService.class);
					Account account = accountService.currentUser();
					// With no logged-in account nothing is uploaded, and both files are kept.
					if (account == null) {
						return "error";
					}
					ObdService obdService = app.getService(ObdService.class);
					// Only the file name is passed. The result is not checked, so reaching here
					// leads to deletion of both files once null is returned.
					obdService.uploadEcuDataFile(account.getAccountNum(), ECU_DATA_TXT + GZ);
				}
				return null;
			}

			@Override
			protected void onPostExecuteInternal(String result) {
				// Null is also returned when neither file existed; deleting a missing file just
				// returns false.
				if (TextUtils.isEmpty(result)) {
					if (file != null) {
						file.delete();
					}
					if (gz != null) {
						gz.delete();
					}
				}
			}

		}.disableLoadingView(false).execute();
	}
}
