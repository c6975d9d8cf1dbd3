/*
 * Static helpers used across the SDK: foreground and running-service checks through
 * ActivityManager, storage and connectivity probes, JID string handling, and a thin key/value
 * wrapper over AppSharedPreferences. The helpers that build or test addresses against the server
 * read the host name from SEIMSdk.getConfigInstance(), so that configuration must be available
 * before they are called. The property helpers log and return, or return "", when the context is
 * null, instead of throwing.
 */
package com.solveren.im.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SEIMSdkHelper {

	public static final String SERVER_HOSTNAME = "server_hostname";
	public static final String SERVER_IP = "server_ip";
	public static final String SERVER_PORT = "server_port";

	/**
	 * Result codes of getNetworkState. Its last fallback can instead return a ConnectivityManager
	 * network type value taken straight from the platform.
	 */
	public final static int NETWORN_NONE = 0;
	public final static int NETWORN_WIFI = 1;
	public final static int NETWORN_MOBILE = 2;

	/**
	 * 判断sdk是否在运行在前台
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isTopApp(Context context) {
		// getRunningTasks(1) yields at most the topmost task, so only that task's top activity
		// package is compared with this app's package. A SecurityException from the platform is
		// logged and reported as false.
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(1);
			if (taskInfo.size() > 0) {
				String packageName = context.getPackageName();
				if (packageName.equals(taskInfo.get(0).topActivity
						.getPackageName())) {
					return true;
				}
			}
		} catch (SecurityException e) {
			Log4j.printStackTrace(e);
		}

		return false;
	}

	/**
	 * 判断某个activity是否在前台
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isTopActivity(Context context, String className) {
		// Compares the fully qualified class name of the topmost task's top activity, so className
		// must include the package, not just the simple name. A SecurityException is logged and
		// gives false.
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(1);
			if (taskInfo.size() > 0) {
				String topClassName = taskInfo.get(0).topActivity
						.getClassName();
				if (className.equals(topClassName)) {
					return true;
				}
			}
		} catch (SecurityException e) {
			Log4j.printStackTrace(e);
		}

		return false;
	}

	/**
	 * 判断service是否运行中
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceRunning(Context context, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service. Matching is on class name only, and
		// the first hit ends the scan.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (className.equals(info.service.getClassName())) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	/**
	 * 判断Sd card是否存在
	 * 
	 * @return
	 */
	public static boolean checkExternalStorageAvailable() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * 检测网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network (none at all) and a network that is not yet connected both count
		// as unavailable.
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;

		return false;
	}

	/**
	 * 获取网络连接类型
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetworkState(Context context) {
		// Wifi is checked first, then mobile, and CONNECTING counts as connected for both. A null
		// context, ConnectivityManager or wifi NetworkInfo returns NETWORN_NONE at once, without
		// trying mobile.
		int stateCode = NETWORN_NONE;
		if (context == null)
			return stateCode;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return stateCode;

		NetworkInfo ntinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ntinfo == null)
			return stateCode;

		NetworkInfo.State state = ntinfo.getState();

		if (state == NetworkInfo.State.CONNECTED
				|| state == NetworkInfo.State.CONNECTING) {
			stateCode = NETWORN_WIFI;
		} else {
			ntinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (ntinfo == null)
				return stateCode;
			state = ntinfo.getState();
			if (state == null)
				return stateCode;
			if (state == NetworkInfo.State.CONNECTED
					|| state == NetworkInfo.State.CONNECTING) {
				stateCode = NETWORN_MOBILE;
			} else {
				// Neither wifi nor mobile is up, so every network is scanned and the
				// ConnectivityManager type of the first CONNECTED one is returned, for example
				// TYPE_ETHERNET. If none is connected, NETWORN_NONE is returned.
				NetworkInfo[] info = cm.getAllNetworkInfo();
				if (info == null)
					return stateCode;

				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return info[i].getType();
					}
				}
			}
		}

		return stateCode;
	}

	/**
	 * generate identity of room
	 *
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String generateRoomIdentity() {
		// The pattern yields a 17-digit string (4+2+2+2+2+2+3) from the current time down to
		// milliseconds. Two calls within the same millisecond return the same identity.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		return sdf.format(new Date());
	}

	/**
	 * get whole conference from
	 *
	 * @param roomIdentity
	 * @return
	 */
	public static String getConferenceFromIdentity(String roomIdentity) {

		// Example: "room1" becomes "room1@conference.<host>", using the configured server host
		// name.
		StringBuilder sb = new StringBuilder(roomIdentity);
		sb.append("@").append("conference.")
				.append(SEIMSdk.getConfigInstance().getServerHostName());

		return sb.toString();
	}

	/**
	 * find the first jid from "from"
	 *
	 * @param from
	 * @return
	 */
	public static String getFirstFromJid(String from) {

		// Keeps the part before the first "/" and lowercases it, so "Bob@host/Phone" gives
		// "bob@host". Null or empty input gives "".
		return (!TextUtils.isEmpty(from) ? from.split("/")[0].toLowerCase()
				: "");
	}

	/**
	 * find the last jid from "from"
	 *
	 * @param from
	 * @return
	 */
	public static String getLastFromJid(String from) {

		if (!TextUtils.isEmpty(from)) {
			// Only the segment right after the first "/" is returned, lowercased, so "a@h/Phone/x"
			// gives "phone". Input without a "/" gives "".
			String[] res = from.split("/");
			if (res.length > 1) {
				return res[1].toLowerCase();
			}
		}
		return "";
	}

	/**
	 * find whether the string is jid
	 *
	 * @param content
	 * @return
	 */
	public static boolean isJid(String content) {

		return (!TextUtils.isEmpty(content) && content.contains("@"
				+ SEIMSdk.getConfigInstance().getServerHostName()));
	}

	/**
	 * get userName from jid
	 *
	 * @param jid
	 * @return
	 */
	public static String getUserNameByJid(String jid) {

		String userName = "";
		if (TextUtils.isEmpty(jid)) {
			return userName;
		}

		// Takes everything before the first "@". Text with no "@" is returned unchanged as the
		// user name.
		if (jid.contains("@")) {
			userName = jid.split("@")[0];
		} else {
			userName = jid;
		}

		return userName;
	}

	/**
	 * complete a jid
	 *
	 * @param jid
	 * @return
	 */
	public static String getFullJid(String jid) {

		String fullJid = "";
		if (TextUtils.isEmpty(jid)) {
			return fullJid;
		}

		// Bare names get "@<host>" appended. Anything already containing "@", room JIDs included,
		// is returned as is.
		if (!jid.contains("@")) {
			fullJid = jid + "@"
					+ SEIMSdk.getConfigInstance().getServerHostName();
		} else {
			fullJid = jid;
		}

		return fullJid;
	}

	/**
	 * find whether the string is conference jid
	 * 
	 * @param jid
	 * @return
	 */
	public static boolean isRoomJid(String jid) {

		boolean isRoom = false;
		if (!TextUtils.isEmpty(jid)) {
			String[] jidStr = jid.split("@");
			if (jidStr.length > 1 && jidStr[1].contains("conference")) {
				isRoom = true;
			}
		}
		return isRoom;
	}

	/**
	 * Only the exact string "1" gives true. "true", "yes", empty text or null all give false.
	 */
	public static boolean parseBoolean(String value) {
		Boolean result = false;
		if (!TextUtils.isEmpty(value)) {
			if ("1".equals(value)) {
				result = true;
			}
		}
		return result;
	}

	public static void setProperty(Context context, String key, String value) {
		if (context == null) {
			Log4j.debug("--- SEIMSdkHelper setProperty fail context must not be null.");
			return;
		}

		// A null value is ignored rather than stored, so it cannot clear a key. removeProperty
		// does that.
		if (value != null) {
			AppSharedPreferences.getInstance(context).set(key, value);
		}
	}

	public static String getProperty(Context context, String key) {
		String value = "";
		if (context == null) {
			return value;
		}

		// A missing or empty stored value is normalised to "", so callers never receive null from
		// this method.
		value = AppSharedPreferences.getInstance(context).get(key);
		if (TextUtils.isEmpty(value)) {
			value = "";
		}
		return value;
	}

	public static void removeProperty(Context context, String... key) {
		if (context == null) {
			Log4j.debug("--- SEIMSdkHelper removeProperty fail context must not be null.");
			return;
		}
		AppSharedPreferences.getInstance(context).remove(key);
	}
}
