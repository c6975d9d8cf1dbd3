/*
 * Runs a background polling loop for a logged-in customer-service account. onStartCommand stores
 * the account in the static serviceInfo and, on first start, hands runTask to a single-thread
 * executor, which calls isHasNewMessage while running is true. Each poll's result codes lead to
 * one of four paths: hasNewMsg (fetch messages, update per-session unread counts and
 * notifications, then a local broadcast), tokenOverdue (log out and stop), group-change handling
 * (toast and broadcast), or onFail, which sleeps one minute. UI code shares the static state
 * through the static methods, so screens must call stopShowNotificationById when a chat window
 * opens and startShowNotification when it closes.
 */
package com.prisavel.app.car.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CustomerContactActivity;
import com.prisavel.app.car.connection.ConnectionListener;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.entity.GroupChat;
import com.prisavel.app.car.entity.MessageDirect;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.util.ApiUtil;
import com.prisavel.app.car.util.StringUtil;
import com.prisaren.util.LogUtilsFile;
import com.solveren.enen.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LongConnectionService extends Service implements ConnectionListener{
	public static final String TAG = LongConnectionService.class.getSimpleName();
	public static final String DIRECT_MSG_FROM_SERVICE = MessageDirect.getDirectFromService().direct;
	public static final String PARAMS = "P";

	public static final String NEW_MESSAGE = "NM";
	public static final String NEW_MESSAGE_GROUP = "NMG";

	public static final String MESSAGE_FILTER_ACTION = "com.prisavel.app.car.connection";
	public static final String MESSAGE_FILTER_ACTION_GROUP = "com.prisavel.app.car.connection.group";

	/**
	 * Value index 0 is the Integer count accumulated since the key was last cleared, and index 1
	 * is the latest ServiceChatMessage. The map is synchronized because the polling thread writes
	 * it while the static methods called from UI code read and clear it. The arrays inside are
	 * changed without further locking.
	 */
	private static Map<String, Object[]> unreadMsgCountMap = Collections.synchronizedMap(new HashMap<String, Object[]>());	// key= sessionkey valueObject={int count, ServiceChatMessage msg}

	/**
	 * One worker thread shared by every instance, so a loop submitted after a restart queues
	 * behind any earlier loop that has not yet exited.
	 */
	private static ExecutorService executorService = Executors.newSingleThreadExecutor();

	private static int threadStartTime = 0;
	private static int threadRunTime = 0;
	/**
	 * The value is in milliseconds: 1 * 60 * 1000 = 60000, the pause onFail applies on the polling
	 * thread.
	 */
	private static final int sleepSecond = 1 * 60 * 1000;

	private static boolean showNotification = true;

	/**
	 * Null or empty means no window is open. A key containing '#' still suppresses notifications
	 * but is sent to getLatestMessage as a null business id.
	 */
	private static String stopSessionKey;	// 当前正在聊天的聊天窗口所对应的sessionkey
	/**
	 * Each poll copies this to a local first, so one poll uses a single account even if onDestroy
	 * or stopLongConnectionService clears it meanwhile.
	 */
	private static ServiceCrm serviceInfo = null;	// 需要通过Intent启动的时候加进来
	private Runnable runTask;
	/**
	 * Set true when the loop is submitted in onStartCommand and false only in onDestroy. runTask
	 * checks it before every poll.
	 */
	private boolean running;
	/**
	 * Cursor sent to getLatestMessage. It starts as the string "0" and moves to the id of the last
	 * message of each non-empty batch.
	 */
	private String messageid = "0";
	/**
	 * Set by onFail. The next poll then wraps its request in a timed wake lock if the screen is
	 * off, and clears the flag.
	 */
	private boolean isOnFail = false;
	
	private PowerManager.WakeLock powerWakeLock;
	private Handler handler;

	/**
	 * 当定位到聊天界面时，发现新消息，我们不会往这个聊天界面推新消息，所以需要设置一个标记号在这里
	 */
	public static  void stopShowNotificationById(String sessionKey) {
		// A null or empty key is ignored, so the previous key stays in effect; only
		// startShowNotification clears it.
		if (!TextUtils.isEmpty(sessionKey)) {
			stopSessionKey = sessionKey;
		}
	}

	/**
	 * 当返回聊天列表界面时，应该恢复这个标记
	 */
	public static void startShowNotification() {
		stopSessionKey = null;
	}

	public static void clearAllNotificationAboutService(Context mContext) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification ids are key.hashCode(), the same ids handleMsgForNotification posts under.
		// Only keys still in the map are reached, so this must run before the map is cleared.
		for (String key : unreadMsgCountMap.keySet()) {
			mNotificationManager.cancel(key.hashCode());
		}
	}

	public static void clearNotificationBy(String sessionKey,Context mContext) {
		if (TextUtils.isEmpty(sessionKey)) {
			return;
		}
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// This cancels the notification only; the unread count is dropped separately by
		// clearUnreadCount.
		mNotificationManager.cancel(sessionKey.hashCode());
	}

	public static Object[] getUnreadCountAndLastMsg(String sessionKey) {
		// Returns the stored array itself, {Integer count, last message}, or null if nothing
		// unread was recorded for the key.
		return unreadMsgCountMap.get(sessionKey);
	}

	public static void clearUnreadCount(String sessionKey) {
		if (unreadMsgCountMap.containsKey(sessionKey)) {
			unreadMsgCountMap.remove(sessionKey);
		}
	}

	public static void stopLongConnectionService(Context mContext) {
		// The order matters: notifications are cancelled while the map still lists their keys,
		// then counts are dropped, then the service is stopped and the static account cleared.
		clearAllNotificationAboutService(mContext);
		unreadMsgCountMap.clear();
		Intent intent = new Intent(new Intent(mContext, LongConnectionService.class));
		mContext.stopService(intent);
		serviceInfo = null;
	}

	public static void startLongConnectionService(ServiceCrm serviceInfo) {
		// A null account does nothing. Starting again while running only replaces serviceInfo in
		// onStartCommand and does not submit a second loop.
		if (serviceInfo != null) { // 客服登录
			Intent i = new Intent(AndroidApplication.getContext(), LongConnectionService.class);
			i.putExtra(LongConnectionService.PARAMS, (Serializable) serviceInfo);
			AndroidApplication.getContext().startService(i);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock created once. isHasNewMessage acquires it, with a 75000 ms timeout,
		// only after a failure while the screen is off.
		powerWakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Main-looper handler, needed because group-change toasts are raised from the polling
		// thread.
		handler = new Handler(Looper.getMainLooper());
		runTask = new Runnable() {
            public void run() {
            	// There is no delay here after a successful poll; the only pause added is the
            	// one-minute sleep inside onFail.
            	while (running) {
            		isHasNewMessage();
            	}
            }
        };
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Every delivery replaces the account, even while the loop runs, and the next poll
			// picks it up.
			serviceInfo = (ServiceCrm) intent.getSerializableExtra(PARAMS);
			if (!running) {
				running = true;
				queryHasNewMessage();
			}
		}
		// START_REDELIVER_INTENT makes the system restart a killed service with the same intent,
		// so serviceInfo is restored from the extra.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private void queryHasNewMessage() {
		executorService.execute(runTask);
	}

	private void isHasNewMessage() {
		ServiceCrm info = serviceInfo;
		if (running && info != null) {
			boolean acquiredWakeLock = false;
			// The lock is released right after the request, and the 75000 ms timeout frees it even
			// if that release is never reached.
			if (isOnFail) {
				PowerManager powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isOn = powermanager.isScreenOn();
				if (!isOn) {
					powerWakeLock.acquire(75000);
					acquiredWakeLock = true;
				}
				isOnFail = false;
			}
			// Only "2000" in element 0 goes to onSuccess, which then reads a code from element 1;
			// any other value goes to onFail.
			String[] result = HTTPLongConnectionUtil.queryHasNewMessage(
					String.valueOf(info.getAdminid()),
					info.getEnterpriseCode(),
					info.getSeq(),
					info.getTokenid()
			);
			if (acquiredWakeLock) {
				releaseWakeLock();
			}
			if ("2000".equals(result[0])) {
				onSuccess(result);
			} else {
				onFail(result);
			}
        }
	}

	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void releaseWakeLock(){
		try {
			if(powerWakeLock != null && powerWakeLock.isHeld()){
				powerWakeLock.release();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	@Override
	public void onSuccess(String[] result) {
		// The running and serviceInfo checks drop a result that arrives after the service has
		// stopped.
		if (result != null && result.length >= 2 && running && serviceInfo != null) {
			int code;
			try {
				// A non-numeric code becomes -999. No case matches it, so the default branch calls
				// onFail.
				code = Integer.parseInt(result[1]);
			} catch (NumberFormatException e) {
				code = -999;
				e.printStackTrace();
			}
			// 2001 and 5002 fetch messages, 2002 and 5001 do nothing, and 4004 ends the session.
			// 5003 and 5004 pass element 2 as group JSON. Any other code counts as a failure.
			switch (code) {
				case 2001:
				case 5002:
					hasNewMsg();
					break;
				case 2002:
				case 5001:
					break;
				case 4004:
					tokenOverdue();
					break;
				case 5003:
					handleGroupInfoChange(result[2]);
					break;
				case 5004:
					handleGroupInfoChange(result[2]);
					break;
				default:
					onFail(new String[]{ "4000", "errorFormat returnCode code: " + code });
					break;
			}
		}
	}

	@Override
	public void onFail(String[] result) {
		LogUtilsFile.w(TAG, "LongConnectionService onFail ");
		// This blocks the polling thread for a minute, so a stop during the sleep takes effect
		// only after it returns and the loop rechecks running.
		sleep(sleepSecond);
		isOnFail = true;
	}

	private boolean isOpenChatWindow() {
		return !TextUtils.isEmpty(stopSessionKey);

	}

	/**
	 * 查询后台是否有新的信息
	 */
	private void hasNewMsg() {
		ServiceCrm info = serviceInfo;
		if (info == null) {
			return;
		}
		try {
			// With no window open, or a key containing '#', null is sent as the business id;
			// otherwise the open window's key is sent.
			String businessId = stopSessionKey == null || stopSessionKey.contains("#") ? null : stopSessionKey;
			List<ServiceChatMessage> list = AndroidApplication.getApplication().getService(ServiceChatAboutService.class).getLatestMessage(
					String.valueOf(info.getAdminid()),
					info.getEnterpriseCode(),
					info.getSeq(),
					isOpenChatWindow(),
					messageid,
					businessId
			);
			if (list != null && list.size() > 0) {
				// The id of the last element becomes the messageid sent with the next fetch.
				messageid = list.get(list.size() - 1).getMessageid();
				handleMsgForNotification(list, (int) info.getAdminid());
				Intent intent = new Intent();
				intent.setAction(LongConnectionService.MESSAGE_FILTER_ACTION);
				// getLatestMessage must return an ArrayList here, or this cast throws
				// ClassCastException.
				intent.putExtra(LongConnectionService.NEW_MESSAGE, (ArrayList<ServiceChatMessage>) list);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		} catch (ApiInvocationException e) {
			e.printStackTrace();
			// Status 4004 ends the session, the same as poll code 4004. Any other status, or none,
			// goes to onFail with the server message or a fixed fallback text.
			InvocationStatus status = e.getInvocationStatus();
			String errorCode = status != null ? status.getStatus() : "";
			if ("4004".equals(errorCode)) {
				tokenOverdue();
			} else {
				onFail(new String[]{ "4000", status != null && status.getMessage() != null ? status.getMessage() : "后台返回数据有误"});
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			onFail(new String[]{ "4000", "userId不为数字"});
		}
	}

	/**
	 * Logs out, stops this service (which clears notifications and counts) and returns to the main
	 * activity. Once onDestroy runs, the loop exits.
	 */
	private void tokenOverdue(){
		AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).logout();
		stopLongConnectionService(this);
		AndroidApplication.backToMainActivity(this, false, true);
	}
	
	/**
	 * Groups the batch by session key, skipping the session whose window is open. For each session
	 * it adds the batch size to the stored count, keeps the last message and posts one
	 * notification under key.hashCode(). Example: a session at 2 that receives 3 new messages
	 * reaches 5, and its title ends in "(5)".
	 */
	private void handleMsgForNotification(List<ServiceChatMessage> list, int serviceId) throws NumberFormatException {
		Map<String, List<ServiceChatMessage>> map = new HashMap<String, List<ServiceChatMessage>>();
		for (ServiceChatMessage m : list) {
			String sessionKey = ServiceChatMessage.findSessionKey(m);

			// Messages for the open window's session are left out of counts and notifications;
			// they still go out in the broadcast sent by hasNewMsg.
			if (!map.containsKey(sessionKey) && !sessionKey.equals(stopSessionKey)) {
				map.put(sessionKey, new ArrayList<ServiceChatMessage>());
			}
			
			if (!sessionKey.equals(stopSessionKey)){
				map.get(sessionKey).add(m);
			}
		}

		for (Map.Entry<String , List<ServiceChatMessage>> e : map.entrySet()){
			int msgNum = e.getValue().size();
			if (msgNum <= 0){
				continue;
			}
			ServiceChatMessage lastMsg = e.getValue().get(msgNum - 1);
			Object[] objs;
			if (unreadMsgCountMap.containsKey(e.getKey())){
				objs = unreadMsgCountMap.get(e.getKey());
			}else{
				objs = new Object[]{0, null};
			}
			// This updates the stored array in place, so an array already returned by
			// getUnreadCountAndLastMsg sees the new count.
			objs[0] = (Integer)objs[0] + msgNum;
			objs[1] = lastMsg;
			unreadMsgCountMap.put(e.getKey(), objs);
			String title = null;
			// The title is the first number found in the sender field followed by the count in
			// parentheses, or just the count when none is found.
			String[] numberStrings = StringUtil.getNumberString(lastMsg.getFrom());
			if (numberStrings != null && numberStrings.length > 0) {
				title = numberStrings[0] + "(" + objs[0] + ")";
			} else {
				title = "(" + objs[0] + ")";
			}
			showNotification(e.getKey().hashCode(), ServiceChatMessage.getShowShotMsg(lastMsg), title);
		}
	}
	
	private void showNotification(int NotificationPosition, String shortMessage,
								  String titleShortMessage) {
		if (showNotification) {
			Intent intent = new Intent(this, CustomerContactActivity.class);
			// A time-based request code keeps each PendingIntent distinct; tapping any
			// notification opens CustomerContactActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					(int) System.currentTimeMillis(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentText(shortMessage)
					.setContentTitle(titleShortMessage).setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.logo);
			// Reusing the session hash as the id replaces that session's earlier notification
			// rather than adding another.
			mNotificationManager.notify(NotificationPosition, mBuilder.build());
		}
	}

	@Override
	public void onDestroy() {
		// Clearing running stops the loop at its next check; a request or one-minute sleep already
		// in progress is not interrupted.
		serviceInfo = null;
		running = false;
        super.onDestroy();
	}

    /**
     * Parses the element-2 JSON into a GroupChat, raises the toast and broadcasts the GroupChat on
     * MESSAGE_FILTER_ACTION_GROUP. Parse errors are only printed, and polling continues.
     */
    private void handleGroupInfoChange(String json) {
        try {
            ObjectMapper mapper = ObjectMapperHelper.getObjectMapper();
            JsonNode jsonNode = mapper.readTree(json);
            GroupChat info = ApiUtil.readObject("handleGroupInfoChange", jsonNode, GroupChat.class);
            if (info != null) {
                handleGroupInfoChange(info);
                Intent intent = new Intent();
                intent.setAction(MESSAGE_FILTER_ACTION_GROUP);
                intent.putExtra(NEW_MESSAGE_GROUP, (Parcelable) info);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast must be posted to the main looper. Codes 5004 and 5003 each format a text with the
     * group master id and the session id; any other code shows nothing.
     */
    private void handleGroupInfoChange(final GroupChat info) {
        if (info != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String showString = null;
                    switch (info.getMessageCode()){
                        case 5004:
                            showString = String.format(Locale.CHINA, "你已被客服(%d)拉进了群(%d)", info.getGroupMasterId(), info.getIdtIMSession());
                            break;
                        case 5003:
                            showString = String.format(Locale.CHINA, "你已经被客服(%d)移出了群(%d)", info.getGroupMasterId(), info.getIdtIMSession());
                            break;
                    }
                    if (!TextUtils.isEmpty(showString)) {
                        Toast.makeText(LongConnectionService.this, showString, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
