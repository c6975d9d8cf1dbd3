/*
 * Shows and clears Android status-bar notifications for incoming messages, with one notification
 * slot for each sender and message category. notifyClient holds a partial wake lock while
 * setNotification builds a notification into the shared mNotification field. setLEDNotification
 * then adds light settings, and the result is posted under an ID that is looked up or allocated
 * for the key "jid#&category". The tracking maps are keyed by that string, and
 * notificationCategoryMap groups those keys by category. The three clear methods cancel posted
 * notifications through these maps and reset the per-key message counts, and one instance is
 * shared through getInstance.
 */
package com.solveren.im.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SEIMNotifyManager {

	/**
	 * Created lazily by the first getInstance call; later calls return it whatever service they
	 * pass.
	 */
	private static SEIMNotifyManager notifyManager = null;
	
	/**
	 * Separator between JID and category in every map key, e.g. JID "a@host" with category 8 gives
	 * "a@host#&8".
	 */
	private final static String KEYSPLITE="#&";
	/**
	 * Key to notification ID; entries are added but never removed in this class, so a key keeps
	 * its ID after its notification is cleared and a later message reuses it.
	 */
	private Map<String , Integer> mNotificationId = new HashMap<String,Integer>(2);
	/**
	 * Keys whose notifications are currently posted, mapped to their IDs; the clear methods cancel
	 * by these IDs and then drop the entries.
	 */
	private Map<String , Integer> notificationmap = new HashMap<String, Integer>();
	/**
	 * Category to the keys posted under it; a key is appended on every notifyClient call, so a
	 * list can hold the same key more than once.
	 */
	private Map<Integer , List<String>> notificationCategoryMap = new HashMap<Integer, List<String>>();

	/**
	 * Last notification ID handed out; new IDs are allocated above this value.
	 */
	private int mLastNotificationId = 2;

	public int NOTIFICATION_COUNTER = 0;
    /**
     * Messages notified per key since that key was last cleared; setNotification increments it and
     * shows it in the title.
     */
    public Map<String, Integer> mNotificationCount = new HashMap<String, Integer>();
       
    /**
     * Number of pending notifications for the key currently being shown
     */
    private int mNotificationCounter = 0;
    
	/**
	 * Built by setNotification and posted by notifyClient; it is replaced only when a builder and
	 * pending intent could be made, otherwise the notification from the previous call stays here.
	 */
	private Notification mNotification;
	
    /**
     * Keeps the CPU running while a notification is built and posted; null when constructed
     * without a service.
     */
    protected PowerManager.WakeLock mWakeLock;
	
    private NotificationManager mNotificationManager;
    
    private SEIMService imService;
    /**
     * Longest message prefix put into the ticker text before " [...]" is appended.
     */
    private static final int MAX_TICKER_MSG_LEN = 50;

	public static SEIMNotifyManager getInstance(SEIMService imService){
		if(notifyManager == null){
			notifyManager = new SEIMNotifyManager(imService);
		}
		return notifyManager;
	}

	/**
	 * With a null service the wake lock and notification manager stay null, so later calls build
	 * nothing and post or cancel nothing.
	 */
	private SEIMNotifyManager(SEIMService imService) {
		if(imService != null){
			this.imService = imService;
	        PowerManager pm = (PowerManager) imService.getSystemService(Context.POWER_SERVICE);
	        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SEIM-WakeLock"); 
	        mNotificationManager = (NotificationManager)imService.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * @param fromJid
	 * 用户ID
	 * @param fromUserName
	 * 用户名称
	 * @param message
	 * 消息体
	 * @param messageCategory
	 * 消息类别
	 * @param messageId
	 * 消息ID
	 */
	public void notifyClient(final String fromJid, final String fromUserName, final String message, final int messageCategory, final long messageId) {
		// The steps run in a fixed order: setNotification assigns mNotification.flags outright, so
		// setLEDNotification must come after it or the light flag would be overwritten; the wake
		// lock is released in finally so an exception cannot leave it held.
		Log4j.debug("~~~~~~~notifyClient " + "fromJid="+fromJid + ",fromUserName="+fromUserName + "  message="+message+",  messageCategory="+messageCategory + ",  msgid="+messageId);
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
		try {
		// 设置固定属性的消息，主要用于点击通知之后的事件相关的参数
		setNotification(fromJid, fromUserName, message, messageCategory, messageId);
		// 是否需要呼吸灯提醒
		setLEDNotification();
		int notificationId = -1;
		String key = "";
		key = fromJid+KEYSPLITE+messageCategory;
		// The same key gives the same ID, so posting replaces the sender's earlier notification in
		// this category instead of adding one; IDs for new keys start at 3 because the counter
		// begins at 2.
		if (mNotificationId.containsKey(key)) {
			// If there is already a notification, then reuse the same ID
			notificationId = mNotificationId.get(key);
		}else {
			notificationId = ++mLastNotificationId;
			mNotificationId.put(key, notificationId);
		}
		
		// 执行通知显示
		if (mNotificationManager != null && mNotification != null) {
			mNotificationManager.notify(notificationId, mNotification);
		}
		
        // Recorded even when nothing was posted because the manager or notification was null.
        notificationmap.put(key, notificationId);
        
        if(this.notificationCategoryMap.containsKey(messageCategory)){
        	this.notificationCategoryMap.get(messageCategory).add(key);
        }else{
        	List<String> kList = new ArrayList<String>();
        	kList.add(key);
        	this.notificationCategoryMap.put(messageCategory, kList);
        }
        } finally {
        if (mWakeLock != null) {
        	mWakeLock.release();
        }
        }
		
	}
	
	private void setLEDNotification() {
		boolean isLEDNotify = SEIMSdk.getConfigInstance().isLedNotify();
		if(isLEDNotify && mNotification != null){
			// Magenta light, on for 300 ms and off for 1000 ms, applied only when the SDK config
			// asks for LED alerts.
			mNotification.ledARGB = 0xffff00ff; 
			mNotification.ledOnMS = 300; 
			mNotification.ledOffMS = 1000;
			mNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 
		}
	}


	// 构建通知，点击后按消息类别打开对应的Activity
	private void setNotification(final String fromJid, final String fromUserName, final String message, final int messageCategory, final long messageId) {
		// Builds the notification and its click intent for one message, updating the per-key count
		// first so the title can show it.
		String key = "";
		key = fromJid+KEYSPLITE+messageCategory;
		if(mNotificationCount.containsKey(key)){
			mNotificationCounter = mNotificationCount.get(key);
		}else{
			mNotificationCounter = 0;
		}
		// Example: the third message for "a@host#&8" since the last clear makes the counter 3 and
		// the title "name (3条新消息)".
		++mNotificationCounter;
		mNotificationCount.put(key, mNotificationCounter);
		String contentTitle = fromUserName;
		// An empty sender name falls back to a name that SEIMSdkHelper derives from the JID.
		if(TextUtils.isEmpty(contentTitle)){
			contentTitle = SEIMSdkHelper.getUserNameByJid(fromJid);
		}
        String tickerText = contentTitle;
        final boolean isTicker = SEIMSdk.getConfigInstance().isTicker();
        Log4j.debug("~~~~ isTicker="+isTicker);
        if (isTicker) {
            // A message of at most 50 characters is cut at its first newline, a longer one at 50:
            // "hi\nthere" gives "hi [...]", an 80-character message gives its first 50 characters
            // plus " [...]", and "ok" stays whole; a newline at index 0 counts as none.
            final int lf = message.indexOf('\n');
            int ticketStrLen = (lf >= 0) ? lf : 0;
            if (ticketStrLen > MAX_TICKER_MSG_LEN || message.length() > MAX_TICKER_MSG_LEN) {
                ticketStrLen = MAX_TICKER_MSG_LEN;
            }
            String tickerString;
            tickerString = (ticketStrLen > 0) ? message.substring(0, ticketStrLen) + " [...]" : message;
            tickerText = contentTitle + ": " + tickerString;
        }
        // 获取通知图标
		final int iconResid = SEIMSdk.getConfigInstance().getNotifyIconResid();
		// A zero icon resource is only logged; building still goes ahead with it.
		if(iconResid == 0){
			Log4j.debug("~~~~ call notifycation fail, notify Icon resid must not be null");
		}
        NotificationCompat.Builder builder = null;
        Context context = SEIMSdk.getInstance().getContext();
        Intent mNotificationIntent = null;
        // Without an SDK context no intent is made, so no new notification is built.
        if (context != null) {
        	String packageName = context.getPackageName();
        	mNotificationIntent = new Intent();
            
        	// 先设置主Activity
            String mainActivityClassName = SEIMSdk.getInstance().getProperty("key_main_activity_classname");
            Log4j.debug("~~~~ mainActivityClassName="+mainActivityClassName);
        	// The main activity is the default target; a category-specific activity below
        	// overrides it when its property is set, and categories outside the switch keep the
        	// default.
        	if(!TextUtils.isEmpty(mainActivityClassName)){
				mNotificationIntent.setComponent(new ComponentName(packageName, mainActivityClassName));
        	}
        	// 添加附加数据
        	Uri userNameUri = Uri.parse(fromJid);
        	// The sender JID is parsed into the intent's data URI.
        	mNotificationIntent.setData(userNameUri);
        	switch (messageCategory) {
		        case 4:
		        	String addFriendActivityClassName = SEIMSdk.getInstance().getProperty("key_addfriends_activity_classname");
		            Log4j.debug("~~~~ addFriendActivityClassName="+addFriendActivityClassName);
					if(!TextUtils.isEmpty(addFriendActivityClassName)){
						mNotificationIntent.setComponent(new ComponentName(packageName, addFriendActivityClassName));
					}
		        	break;
		        // Categories 8 and 32 share the chat activity.
		        case 8:
		        case 32:
		        	String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
		            Log4j.debug("~~~~ chatActivityClassName="+chatActivityClassName);
		        	if(!TextUtils.isEmpty(chatActivityClassName)){
		        		mNotificationIntent.setComponent(new ComponentName(packageName, chatActivityClassName));
					}
		        	break;
		        case 1:
		        	String notifyActivityClassName = SEIMSdk.getInstance().getProperty("key_notification_activity_classname");
		            Log4j.debug("~~~~ notifyActivityClassName="+notifyActivityClassName);
		        	if(!TextUtils.isEmpty(notifyActivityClassName)){
						mNotificationIntent.setComponent(new ComponentName(packageName, notifyActivityClassName));
					}
		        	break;
		        case 16:
		        	String pushActivityClassName = SEIMSdk.getInstance().getProperty("key_push_activity_classname");
		            Log4j.debug("~~~~ pushActivityClassName="+pushActivityClassName);
		        	if(!TextUtils.isEmpty(pushActivityClassName)){
						mNotificationIntent.setComponent(new ComponentName(packageName, pushActivityClassName));
					}
		        	break;
		        case 2:
		        	String taskActivityClassName = SEIMSdk.getInstance().getProperty("key_task_activity_classname");
		            Log4j.debug("~~~~ taskActivityClassName="+taskActivityClassName);
		        	if(!TextUtils.isEmpty(taskActivityClassName)){
						mNotificationIntent.setComponent(new ComponentName(packageName, taskActivityClassName));
					}
		        	break;
        	}
        	
            if(mNotificationIntent != null && mNotificationIntent.getComponent() != null){
            	Log4j.debug("~~~~ packageName="+mNotificationIntent.getComponent().getPackageName());
            	Log4j.debug("~~~~ className="+mNotificationIntent.getComponent().getClassName());
            }else{
            	Log4j.debug("~~~~ componentName is null ~~~~ ");
            }
        
	        // 点击通知后传递给目标Activity的参数
	        mNotificationIntent.putExtra(KEY_EXTRA_USERJID, fromJid);
	        // Together with the JID extra above, these let the opened activity find the sender,
	        // name, message ID (stored as a long) and body under the KEY_EXTRA_ names.
	        mNotificationIntent.putExtra(KEY_EXTRA_USERNAME, fromUserName);
	        mNotificationIntent.putExtra(KEY_EXTRA_MESSAGEID, messageId);
	        mNotificationIntent.putExtra(KEY_EXTRA_BODY, message);
	        
	        // If the target activity is already in the task, the activities above it are finished
	        // so it comes to the front.
	        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }else{
        	Log4j.debug("~~~~ Notification setNotification context is null");
        }
        if(imService != null && mNotificationIntent != null){
			// DEFAULT_ALL applies the system default sound, vibration and lights.
			builder = new NotificationCompat.Builder(imService)
			        .setSmallIcon(iconResid)
			        .setTicker(tickerText)
			        .setWhen(System.currentTimeMillis())
			        .setDefaults(Notification.DEFAULT_ALL);
			// 以消息ID作为requestCode，区分不同消息的PendingIntent
			PendingIntent pContentIntent = PendingIntent.getActivity(imService, (int)messageId, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The long message ID is narrowed to int for the request code; with
			// FLAG_UPDATE_CURRENT an existing matching pending intent receives these new extras.
			if(pContentIntent != null){
		        String contentSummary = message;
				// The count suffix appears from the second message per key onward.
				if(mNotificationCounter>1){
					contentTitle = contentTitle + " (" + mNotificationCounter + "条新消息" +")";
				}
				builder.setContentTitle(contentTitle)
				        .setContentText(contentSummary)
				        .setContentIntent(pContentIntent);
				mNotification = builder.build();
			}
		}
        if (mNotification != null) {
        	// The flags are set to auto-cancel alone, replacing any earlier flags, so tapping the
        	// notification dismisses it.
        	mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        }
	} 


	/**
	 * Treats messageCategory as a bit mask: 40 (8|32) clears categories 8 and 32, while category 4
	 * stays because 40 & 4 is 0.
	 */
	public void clearNotificationByCategory(final int messageCategory) {
		if(this.notificationCategoryMap.size()>0){
			// Removal goes through the iterator so entries can be dropped during the loop without
			// a ConcurrentModificationException.
			Iterator<Map.Entry<Integer, List<String>>> it = this.notificationCategoryMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Integer, List<String>> entry = it.next();
				// messageCategory 是类别位掩码，包含该类别时清除
				if((messageCategory & entry.getKey()) == entry.getKey()){
					List<String> valueList = notificationCategoryMap.get(entry.getKey());
					for(String value : valueList){
						// Duplicate keys in the list do no harm: once the first pass removes a key
						// from notificationmap, this check skips it.
						if(notificationmap.containsKey(value)){
							final Integer notificationId = notificationmap.get(value);
							if (mNotificationManager != null) {
								mNotificationManager.cancel(notificationId);
							}
							notificationmap.remove(value);
							if (mNotificationCount.containsKey(value)){	
								mNotificationCount.remove(value);
							}
						}
					}
					// now remove the obj from notificationCategoryMap
					it.remove();
				}
            }
		}
	}

	/**
	 * Cancels one sender's notification in one category and resets its count, so the next message
	 * starts at 1 again; an empty JID does nothing.
	 */
	public void clearNotificationByJid(final String fromJid, final int messageCategory) {
		if(!TextUtils.isEmpty(fromJid)) {
			final String key = fromJid+KEYSPLITE+messageCategory;
			if(notificationmap.containsKey(key)) {
				final Integer notificationId = notificationmap.get(key);
				if (mNotificationManager != null) {
					mNotificationManager.cancel(notificationId);
				}
				notificationmap.remove(key);
			}
			// clear the notification count and reset 0
			if (mNotificationCount.containsKey(key)){	
				mNotificationCount.remove(key);
			}
		}
	}

	// clear the all notifications
	public void clearAllNotification() {
		// Cancels every notification the app has posted, not only those tracked here, then empties
		// the tracking maps; mNotificationId keeps its IDs.
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
		notificationmap.clear();
		notificationCategoryMap.clear();
		mNotificationCount.clear();
	}
	
    /**
     * Notificaton extra fields using the Intent to transmit infos
     */
    public static final String KEY_EXTRA_USERJID = "userJid";
    /**
     * Extra names shared with the activities that read the click intent.
     */
    public static final String KEY_EXTRA_MESSAGEID = "messageId";
    public static final String KEY_EXTRA_USERNAME = "userNamae";
    public static final String KEY_EXTRA_BODY = "body";
    
    /**
     * Only logs that the instance was collected, then defers to Object.finalize.
     */
    @Override
	protected void finalize() throws Throwable {
		Log4j.debug("--- SEIMNotifyManager has been collected by GC");
		super.finalize();
	}
}
