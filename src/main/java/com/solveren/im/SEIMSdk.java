/*
 * Gives an app one static entry point to an instant-messaging service. init checks the config,
 * then starts SEIMService and binds to it, and the ServiceConnection puts the bound service in the
 * static seIMService that nearly every other method checks first. When seIMService is null, a
 * method returns false or -1, logs, or reports to the caller's callback with a type code from
 * SEIMOperationCallback. Otherwise it hands the work to a manager obtained from seIMService, often
 * choosing the discussion or chat manager by whether a jid is a room jid. Login can wait until
 * binding completes, and small settings go through SEIMSdkHelper properties.
 */
package com.solveren.im;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.enumm.ConnectionStatus;
import com.solveren.im.enumm.SEIMChatState;
import com.solveren.im.module.SEIMAccountManager;
import com.solveren.im.module.SEIMChatManager;
import com.solveren.im.module.SEIMDiscussionManager;
import com.solveren.im.module.SEIMDiscussionMembersManager;
import com.solveren.im.module.SEIMMessageManager;
import com.solveren.im.module.SEIMNotifyManager;
import com.solveren.im.module.SEIMRosterManager;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * There is only one instance, created by init and returned by getInstance. Most state is static,
 * so listeners, credentials and the bound service are shared by every caller and survive a rebind.
 */
public class SEIMSdk {

	/**
	 * Stays null until the first init call; getInstance returns this value, so instance methods
	 * need init to have run.
	 */
	private static SEIMSdk seIMSdkInstance = null;

	/**
	 * Set to the application context in init; every property read and write and every service
	 * start, stop and bind passes this context.
	 */
	private static Context mContext = null;

	/**
	 * CopyOnWriteArraySet lets notifyConnectionState iterate a snapshot while other threads add or
	 * remove listeners, and adding the same listener twice keeps a single entry.
	 */
	private static final Set<SEIMConnectionStatusListener> connectionStateListeners = new CopyOnWriteArraySet<SEIMConnectionStatusListener>();

	/**
	 * Same copy-on-write set as the connection listeners, read by notifyChatState.
	 */
	private static final Set<SEIMChatStateListener> chatStateListeners = new CopyOnWriteArraySet<SEIMChatStateListener>();

	/**
	 * This and the next five keys name properties where the setMainActivity, setChatActivity and
	 * other handler setters store fully qualified class names.
	 */
	public static final String KEY_MAIN_ACTIVITY_CLASSNAME = "key_main_activity_classname";

	public static final String KEY_CHAT_ACTIVITY_CLASSNAME = "key_chat_activity_classname";

	public static final String KEY_ADD_FRIEND_ACTIVITY_CLASSNAME = "key_addfriends_activity_classname";

	public static final String KEY_NOTIFICATION_ACTIVITY_CLASSNAME = "key_notification_activity_classname";

	public static final String KEY_TASK_ACTIVITY_CLASSNAME = "key_task_activity_classname";

	public static final String KEY_PUSH_ACTIVITY_CLASSNAME = "key_push_activity_classname";

	/**
	 * Property key for the jid written by setCurrentChatUserJid.
	 */
	public static final String KEY_CHAT_CURRENT_USERJID = "key_chat_current_userjid";

	/**
	 * These three keys are removed together by logout and loginAnonymously; isLogout reads
	 * ACCOUNT_LOGOUT and treats an absent value as logged out.
	 */
	public static final String ACCOUNT_LOGOUT = "logout";
	public static final String ACCOUNT_LOGIN_USERNAME = "loginUserName";
	public static final String ACCOUNT_LOGIN_PWD = "loginPwd";

	/**
	 * Property key holding "true" or "false" for the login mode. login writes it before checking
	 * the service, so the choice survives a login that is deferred until binding completes.
	 */
	public static final String ACCOUNT_LOGIN_ANONYMOUS = "loginAnonymous";

	/**
	 * 登录时服务尚未绑定、需在服务重新绑定完成后再登录的标示（默认false）
	 */
	private static boolean doReBindSEIMService = false;

	/**
	 * Credentials from the latest login call, kept so onServiceConnected can repeat the login when
	 * the service had to be restarted first.
	 */
	private static String currentLoginUserId;

	private static String currentLoginPwd;

	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected. stopSEIMService checks it
	 * because Android throws IllegalArgumentException when unbinding a connection that was never
	 * bound.
	 */
	private boolean seIMServiceBound = false;

	/**
	 * Callback from the latest login, passed to safetyLogin together with the stored credentials
	 * when a deferred login runs after rebinding.
	 */
	private SEIMLoginStatusListener mLoginCallBack;

	/**
	 * Holds the bound service, or null before binding, after onServiceDisconnected and after
	 * logout; nearly every public method branches on this value.
	 */
	protected static SEIMService seIMService;

	/**
	 * The setters only store this listener and the three below it. onServiceConnected hands each
	 * non-null one to its manager, so a listener set after binding reaches the managers only at
	 * the next connection.
	 */
	private static SEIMMessageListener imMessageListener;
	private static SEIMDiscussionListener imDiscussionListener;
	private static SEIMRosterListener imRosterListener;
	private static SEIMSubscriptionListener imSubscriptionListener;
	/**
	 * Set by init, or created with defaults by getConfigInstance when init has not run yet.
	 */
	private static SEIMSdkConfig sdkConfig;
	/**
	 * Kept across init calls: an init without a callback leaves the earlier one in place.
	 * onServiceConnected sends it SUCCESS or FAIL when no deferred login is pending.
	 */
	private static SEIMInitCallback imInitCallback;

	// 禁止创建该类的实例
	private SEIMSdk() {
	}

	/**
	 * Returns the application context stored by init, or null before init.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Passes a null callback, so a callback registered by an earlier init stays in effect.
	 */
	public static void init(Context context, SEIMSdkConfig seConfig) {
		init(context, seConfig, null);
	}

	/**
	 * Checks the context, the config, the server IP and the host name in that order and throws
	 * IllegalArgumentException, with no message, on the first failure before any state changes. It
	 * then stores the config, creates the singleton if needed, starts SEIMService and binds to it.
	 * The init callback fires later from onServiceConnected, not before this method returns.
	 * Calling init again reuses the instance and starts and binds again.
	 */
	public static void init(Context context, SEIMSdkConfig seConfig,
			SEIMInitCallback initCallback) {
		if (context == null)
			throw new IllegalArgumentException();
		if (seConfig == null)
			throw new IllegalArgumentException();
		if (TextUtils.isEmpty(seConfig.getServerIp()))
			throw new IllegalArgumentException();
		if (TextUtils.isEmpty(seConfig.getServerHostName()))
			throw new IllegalArgumentException();
		SEIMSdk.sdkConfig = seConfig;
		if (initCallback != null)
			SEIMSdk.imInitCallback = initCallback;
		// Logging is configured before the first debug call, so the init messages that follow are
		// recorded.
		Log4j.configure();
		Log4j.debug("---SEIMSdk init begin---");
		if (seIMSdkInstance == null) {
			Log4j.debug("---SEIMSdk new SEIMSdk()---");
			seIMSdkInstance = new SEIMSdk();
		}
		// The application context is kept because it sits in a static field for the life of the
		// process; an Activity context there would keep that screen alive.
		mContext = context.getApplicationContext();
		seIMSdkInstance.startSEIMService();
		// Cleared before binding, so the coming onServiceConnected reports to the init callback
		// instead of repeating a stale pending login.
		doReBindSEIMService = false;
		// Binding is asynchronous: seIMService stays null until onServiceConnected runs, and calls
		// made in between take their unbound branches.
		seIMSdkInstance.bindXMPPService();
		Log4j.debug("---SEIMSdk init end---");
	}

	/**
	 * 启动IM服务
	 */
	private void startSEIMService() {
		Log4j.debug("---SEIMSdk startSEIMService---");
		// The service is started as well as bound, so under Android's rules it keeps running after
		// an unbind; the intent carries the action "ui".
		Intent i = new Intent(mContext, SEIMService.class);
		i.setAction("ui");
		mContext.startService(i);
	}

	/**
	 * 停止IM服务
	 */
	private void stopSEIMService() {
		// The service is stopped only when the helper reports it running; otherwise the method
		// just logs.
		boolean isRurn = SEIMSdkHelper.isServiceRunning(mContext,
				SEIMService.class.getName());
		if (isRurn) {
			Log4j.debug("---SEIMSdk stopSEIMService---");
			Intent i = new Intent(mContext, SEIMService.class);
			// Unbinds before stopping, and only when a connection was recorded, so that
			// unbindService is never called on a connection that was not bound.
			if (seIMServiceBound)
				mContext.unbindService(mServiceConnection);
			mContext.stopService(i);
		} else {
			Log4j.debug("~~~~~~~~~~ service not running");
		}
	}

	/**
	 * 绑定xmpp服务
	 */
	private void bindXMPPService() {
		Log4j.debug("---SEIMSdk bindXMPPService---");
		Intent mServiceIntent = new Intent(mContext, SEIMService.class);
		// BIND_AUTO_CREATE creates the service when it is not running, and BIND_DEBUG_UNBIND is
		// Android's debugging flag for tracking unbind calls; the result arrives in
		// mServiceConnection.
		mContext.bindService(mServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	/**
	 * 重新启动并绑定IMService
	 */
	private void reStartSEIMService() {
		// When no service is bound, marks the login as pending and starts and binds again, so
		// login must not call safetyLogin now. When a service is bound, it clears the flag so
		// login goes ahead at once.
		if (seIMService == null) {
			doReBindSEIMService = true;
			startSEIMService();
			bindXMPPService();
		} else {
			doReBindSEIMService = false;
		}
	}

	/**
	 * 注册服务
	 * 
	 * @param userId
	 * @param pwd
	 * @param callBack
	 */
	public void register(String userId, String pwd,
			SEIMOperationCallback callBack) {
		// Delegates with null attributes.
		register(userId, pwd, null, callBack);
	}

	/**
	 * 注册服务
	 * 
	 * @param userId
	 * @param pwd
	 * @param attributes
	 *            注册信息
	 * @param callBack
	 */
	public void register(String userId, String pwd,
			Map<String, String> attributes, SEIMOperationCallback callBack) {
		// Without a bound service, replies at once with a SEIMResponse carrying resultCode 1 and a
		// message. callBack must be non-null on this path.
		if (seIMService == null) {
			SEIMResponse response = new SEIMResponse();
			response.resultCode = 1;
			response.message = "setIMService is null";
			callBack.response(SEIMOperationCallback.TYPE_ACCOUNT_REGISTER,
					response);
		} else {
			SEIMAccountManager.getInstance(seIMService).register(userId, pwd,
					attributes, callBack);
		}
	}

	/**
	 * 登录服务.
	 * 
	 * @param userId
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param loginCallBack
	 *            登录回执
	 */
	public void login(String userId, String pwd,
			SEIMLoginStatusListener loginCallBack) {
		// Plain login with credentials; the private overload writes "false" to the anonymous
		// property, so safetyLogin takes the credential branch.
		login(userId, pwd, false, loginCallBack);
	}

	/**
	 * 登录服务.
	 * 
	 * @param userId
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param isLoginImAnonymous
	 *            是否匿名登录
	 * @param loginCallBack
	 *            登录回执
	 */
	private void login(String userId, String pwd, boolean isLoginImAnonymous,
			SEIMLoginStatusListener loginCallBack) {
		// Stored before the service check because a deferred login reads these fields from
		// onServiceConnected rather than from the arguments.
		currentLoginUserId = userId;
		currentLoginPwd = pwd;
		mLoginCallBack = loginCallBack;
		// Must come before safetyLogin, which reads the mode back from the property rather than
		// from this argument.
		setLoginAnonymous(isLoginImAnonymous);
		reStartSEIMService();
		// Example: if seIMService was null, reStartSEIMService set the flag and the login runs
		// later in onServiceConnected; if it was bound, the login runs here on the caller's
		// thread.
		if (!doReBindSEIMService) {
			safetyLogin(userId, pwd, loginCallBack);
		}
	}

	/**
	 * 以匿名用户登录
	 * 
	 * @param loginCallBack
	 */
	public void loginAnonymously(SEIMLoginStatusListener loginCallBack) {
		// Clears the saved logout flag and credentials before switching to anonymous mode.
		removeProperty(ACCOUNT_LOGOUT, ACCOUNT_LOGIN_USERNAME, ACCOUNT_LOGIN_PWD);
		// Empty credentials are passed because the anonymous property makes safetyLogin skip the
		// credential check.
		login("", "", true, loginCallBack);
	}

	/**
	 * 安全登录
	 * 
	 * @param userId
	 * @param pwd
	 */
	private void safetyLogin(String userId, String pwd,
			SEIMLoginStatusListener loginCallBack) {
		// Replies UNKNOWN when no service is bound. loginCallBack may be null here and in the
		// branches below, in which case nothing is reported.
		if (seIMService == null) {
			if (loginCallBack != null)
				loginCallBack
						.response(SEIMLoginStatusListener.ErrorCode.UNKNOWN);
		} else {
			// The mode comes from the stored property, so the anonymous branch ignores userId and
			// pwd.
			if (this.isLoginAnonymous()) {
				seIMService.loginAnonymously(loginCallBack);
			} else {
				// Example: userId "a" with an empty pwd reports USERNAME_PWD_INCORRECT without
				// contacting the service.
				if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pwd)) {
					Log4j.debug("---SEIMSdk userId or pwd is null---");
					if (loginCallBack != null)
						loginCallBack
								.response(SEIMLoginStatusListener.ErrorCode.USERNAME_PWD_INCORRECT);
				} else {
					seIMService.login(userId, pwd, loginCallBack);
				}
			}
		}
	}

	/**
	 * 脱机
	 * 
	 */
	public boolean offline() {
		// Returns false when no service is bound; otherwise returns the service's own result.
		return (seIMService != null) ? seIMService.offline() : false;
	}

	/**
	 * 注销帐号.
	 */
	public void logout() {
		// Runs only when the logout property holds a non-empty value other than "true"; an absent
		// property counts as logged out. This step removes that property, so a second logout right
		// after returns at this check.
		if (!isLogout()) {
			Log4j.debug("---SEIMSdk logout---");
			removeProperty(ACCOUNT_LOGOUT, ACCOUNT_LOGIN_USERNAME, ACCOUNT_LOGIN_PWD);
			// stopSEIMService unbinds and stops but leaves the field alone, and Android does not
			// call onServiceDisconnected after an explicit unbind, so seIMService is cleared by
			// hand next.
			stopSEIMService();
			seIMService = null;
		}
	}

	/**
	 * 是否已注销
	 * 
	 * @return
	 */
	public boolean isLogout() {
		// Example: null or "" gives true, "true" gives true, and "false" gives false.
		String isLogout = getProperty(ACCOUNT_LOGOUT);
		return (TextUtils.isEmpty(isLogout) || "true".equals(isLogout)) ? true
				: false;
	}

	/**
	 * 是否以匿名用户登录
	 * 
	 * @return
	 */
	public boolean isLoginAnonymous() {
		// True only for exactly "true", because equals is case-sensitive: "TRUE", "" or an absent
		// value give false. The raw value is logged on each call.
		String isLoginAnonymous = getProperty(ACCOUNT_LOGIN_ANONYMOUS);
		Log4j.debug("~~~~~ isLoginAnonymous=" + isLoginAnonymous);
		return (!TextUtils.isEmpty(isLoginAnonymous) && "true"
				.equals(isLoginAnonymous)) ? true : false;
	}

	/**
	 * Writes String.valueOf, so the property holds "true" or "false", the exact strings that
	 * isLoginAnonymous compares against.
	 */
	private void setLoginAnonymous(boolean isLoginAnonymous) {
		setProperty(ACCOUNT_LOGIN_ANONYMOUS, String.valueOf(isLoginAnonymous));
	}

	/**
	 * 添加连接状态监听类.
	 * 
	 * @param connectionStatusListener
	 */
	public void setConnectionStatusListener(
			SEIMConnectionStatusListener connectionStatusListener) {
		// Adds rather than replaces, the same as addConnectionStatusListener, so earlier listeners
		// keep receiving events.
		connectionStateListeners.add(connectionStatusListener);
	}

	/**
	 * 添加连接状态监听类.
	 * 
	 * @param connectionStatusListener
	 */
	public void addConnectionStatusListener(
			SEIMConnectionStatusListener connectionStatusListener) {
		connectionStateListeners.add(connectionStatusListener);
	}

	/**
	 * 移除连接状态监听类.
	 * 
	 * @param connectionStatusListener
	 */
	public void removeConnectionStatusListener(
			SEIMConnectionStatusListener connectionStatusListener) {
		// Removing a listener that was never added leaves the set unchanged.
		connectionStateListeners.remove(connectionStatusListener);
	}

	/**
	 * 通知连接状态事件
	 * 
	 * @param connectionStatus
	 */
	public void notifyConnectionState(ConnectionStatus connectionStatus) {
		// connectionStatus must be non-null, since its name is logged before any listener runs.
		Log4j.debug("notifyConnectionState connectionStatus="
				+ connectionStatus.name());
		// The read-only view wraps the live copy-on-write set, whose iterator walks a snapshot, so
		// a listener that removes itself inside onChanged does not disturb the loop. Listeners run
		// on the caller's thread in the order they were added.
		final Collection<SEIMConnectionStatusListener> listeners = Collections
				.unmodifiableCollection(connectionStateListeners);
		if (listeners != null && listeners.size() > 0) {
			for (SEIMConnectionStatusListener listener : listeners)
				listener.onChanged(connectionStatus);
		} else {
			Log4j.debug("connectionStatusListener is null");
		}
	}

	/**
	 * 定义聊天状态监听事件
	 * 
	 * @param chatStateListener
	 */
	public void addChatStateListener(SEIMChatStateListener chatStateListener) {
		// Adds to a copy-on-write set; adding the same listener again keeps a single entry.
		chatStateListeners.add(chatStateListener);
	}

	/**
	 * 移除聊天状态监听类.
	 * 
	 * @param chatStateListener
	 */
	public void removeChatStateListener(SEIMChatStateListener chatStateListener) {
		chatStateListeners.remove(chatStateListener);
	}

	/**
	 * 通知聊天状态事件
	 * 
	 * @param fromJid
	 * @param toJid
	 * @param chatState
	 */
	public void notifyChatState(String fromJid, String toJid, SEIMChatState chatState) {
		// Each listener receives the same three arguments on the caller's thread, in the order
		// added; with no listeners the loop does nothing.
		final Collection<SEIMChatStateListener> listeners = Collections
				.unmodifiableCollection(chatStateListeners);
		if (listeners != null) {
			for (SEIMChatStateListener listener : listeners)
				listener.stateChanged(fromJid, toJid, chatState);
		} else {
			Log4j.debug("chatStateListeners is null");
		}
	}

	/**
	 * 设置属性（用于特殊场合写数据）
	 * 
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		// Storage is handed to SEIMSdkHelper with the application context held in mContext, which
		// is null before init.
		SEIMSdkHelper.setProperty(mContext, key, value);
	}

	/**
	 * 获取属性内容（用于特殊场合读数据）
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		// The login mode, the logout flag and the handler activity class names are all read
		// through this method.
		return SEIMSdkHelper.getProperty(mContext, key);
	}

	/**
	 * 移除属性
	 * 
	 * @param key
	 */
	public void removeProperty(String... key) {
		// Takes several keys in one call, which logout and loginAnonymously use to clear three
		// keys together.
		SEIMSdkHelper.removeProperty(mContext, key);
	}

	/**
	 * 清除所有通知栏提示信息
	 */
	public void cleanAllNotification() {
		// Goes straight to SEIMNotifyManager with the current seIMService value.
		SEIMNotifyManager.getInstance(seIMService).clearAllNotification();
	}

	/**
	 * 清除通知栏提示信息
	 * 
	 * @param category
	 *            通知类型
	 */
	public void cleanNotificationByCategory(int category) {
		SEIMNotifyManager.getInstance(seIMService)
				.clearNotificationByCategory(category);
	}

	/**
	 * 清除指定用户的通知栏提示信息
	 * 
	 * @param userJid
	 * @param category
	 *            通知类型
	 */
	public void cleanNotificationByUserJid(String userJid, int category) {
		SEIMNotifyManager.getInstance(seIMService)
				.clearNotificationByJid(userJid, category);
	}

	public static SEIMSdk getInstance() {
		// Returns null until init has run.
		return seIMSdkInstance;
	}

	public static SEIMSdkConfig getConfigInstance() {
		// Creates a default config when init has not run; a later init replaces it with the
		// caller's config.
		if (sdkConfig == null) {
			sdkConfig = new SEIMSdkConfig();
		}
		return sdkConfig;
	}

	/**
	 * 是否连上
	 * 
	 * @return
	 */
	public static boolean isConnected() {
		// Static, so it can be called without the instance; false when no service is bound.
		return (seIMService == null) ? false : seIMService.isConnected();
	}

	/**
	 * 是否已登录
	 * 
	 * @return
	 */
	public static boolean isAuthenticated() {
		// Static like isConnected; false when no service is bound.
		return (seIMService == null) ? false : seIMService.isAuthenticated();
	}

	/**
	 * 设置好友变化监听
	 * 
	 * @param rosterListener
	 */
	public void setRosterListener(SEIMRosterListener rosterListener) {
		// Stored only; handed to SEIMRosterManager at the next onServiceConnected.
		imRosterListener = rosterListener;
	}

	/**
	 * 查询出所有好友的列表
	 * 
	 */
	public synchronized void queryRosterList(SEIMOperationCallback callBack) {
		// Synchronized on the singleton, so it runs one at a time with the other synchronized
		// roster and VCard calls. The callback gets a null result both when no service is bound
		// and when the manager throws SEIMException.
		if (seIMService == null) {
			callBack.response(SEIMOperationCallback.TYPE_QUERY_ROSTERLIST, null);
		} else {
			try {
				SEIMRosterManager.getInstance(seIMService).queryRosterList(
						callBack);
			} catch (SEIMException e) {
				Log4j.debug("--- SEIMSdk queryRosterList fail error.msg="
						+ e.getLocalizedMessage());
				callBack.response(SEIMOperationCallback.TYPE_QUERY_ROSTERLIST,
						null);
			}
		}
	}

	/**
	 * 同步好友信息
	 * 
	 */
	public synchronized void syncRosterInfo(SEIMSyncRosterCallback callback) {
		// callback must be non-null; it gets FAIL when no service is bound.
		if (seIMService == null) {
			callback.response(SEIMSyncRosterCallback.ErrorCode.FAIL);
		} else {
			SEIMRosterManager.getInstance(seIMService)
					.syncXmppRosterInfo(callback);
		}
	}

	/**
	 * 重命名好友昵称
	 * 
	 * @param userJid
	 * @param rename
	 */
	public boolean renameRosterItem(String userJid, String rename,
			SEIMOperationCallback callback) {
		// With no service, calls back false if a callback was given. With an empty userJid,
		// returns false and does not call back. Otherwise returns the manager's result.
		boolean result = false;
		if (seIMService == null) {
			if (callback != null)
				callback.response(SEIMOperationCallback.TYPE_RENAME_ROSTER_ITEM,
						false);
		} else {
			if (TextUtils.isEmpty(userJid)) {
				Log4j.debug("--- SEIMSdk renameRosterItem fail error.msg= userJid must not be empty");
			} else {
				result = SEIMRosterManager.getInstance(seIMService)
						.renameRosterItem(userJid, rename, callback);
			}
		}

		return result;
	}

	/**
	 * 根据UserJid获取好友昵称
	 * 
	 * @param userJid
	 * @param callback
	 */
	public void getRosterEntryName(String userJid, SEIMOperationCallback callback) {
		// Every failure, whether no service or an empty userJid, calls back with an empty string,
		// and only when a callback was given.
		if (seIMService == null) {
			if (callback != null)
				callback.response(
						SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME, "");
		} else {
			if (TextUtils.isEmpty(userJid)) {
				Log4j.debug("--- SEIMSdk getRosterNameByUserJid fail error.msg= userJid must not be empty");
				if (callback != null)
					callback.response(
							SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME,
							"");
			} else {
				SEIMRosterManager.getInstance(seIMService)
						.getRosterEntryName(userJid, callback);
			}
		}
	}

	/**
	 * 根据UserJid从缓存中获取好友备注名
	 */
	public String getRosterEntryName(String userJid) {
		// Reads only the in-memory roster cache, never the service, so it works before binding. It
		// never returns null: an empty jid, a missing cache entry and an empty remarkName all give
		// "".
		String result = "";

		if (TextUtils.isEmpty(userJid)) {
			result = "";
		} else {
			SEIMUserInfo userInfo = RosterUserInfoMemoryCache.getInstance()
					.get(userJid);
			if (userInfo != null) {
				result = (!TextUtils.isEmpty(userInfo.remarkName)) ? userInfo.remarkName
						: "";
			}
		}

		return result;
	}

	/**
	 * 从花名册中删除联系人
	 * 
	 * @param userJid
	 * @param callback
	 * @return true 删除成功 false 删除失败
	 */

	public boolean removeRosterUser(String userJid,
			SEIMOperationCallback callback) {
		// Same shape as renameRosterItem: with no service, calls back false; with an empty jid,
		// returns false silently; otherwise returns the manager's result.
		boolean result = false;
		if (seIMService == null) {
			if (callback != null)
				callback.response(SEIMOperationCallback.TYPE_REMOVE_ROSTER_ITEM,
						false);
		} else {
			if (TextUtils.isEmpty(userJid)) {
				Log4j.debug("--- SEIMSdk removeRosterUser fail error.msg= userJid must not be empty");
			} else {
				result = SEIMRosterManager.getInstance(seIMService)
						.removeRosterUser(userJid, callback);
			}
		}

		return result;
	}

	/**
	 * 查询出所有联系人的列表
	 * 
	 */
	public synchronized void queryAllContactList(
			SEIMOperationCallback callBack) {
		// Same pattern as queryRosterList: a null result is reported both when no service is bound
		// and when SEIMException is caught.
		if (seIMService == null) {
			callBack.response(SEIMOperationCallback.TYPE_QUERY_CONTACTLIST,
					null);
		} else {
			try {
				SEIMRosterManager.getInstance(seIMService).queryAllContactList(
						callBack);
			} catch (SEIMException e) {
				Log4j.debug("--- SEIMSdk queryAllContactList fail error.msg="
						+ e.getLocalizedMessage());
				callBack.response(SEIMOperationCallback.TYPE_QUERY_CONTACTLIST,
						null);
			}
		}
	}

	/**
	 * 同步联系人的VCard
	 * 
	 * @param userJid
	 *            用户jid
	 * @param callback
	 */
	public synchronized void syncVCardByJid(String userJid,
			SEIMOperationCallback callback) {
		// callback must be non-null on the unbound path; userJid is passed on without a check.
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_SYNC_VCARD, null);
		} else {
			SEIMRosterManager.getInstance(seIMService).syncVCardByJid(userJid,
					callback);
		}
	}

	/**
	 * 查询会话消息之前同步所有的VCard
	 * 
	 * @param callback
	 */
	public synchronized void syncVCardBeforeQuerySessionMessage(
			SEIMOperationCallback callback) {
		// Uses the message manager rather than the roster manager, and replies false when no
		// service is bound.
		if (seIMService == null)
			callback.response(
					SEIMOperationCallback.TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE,
					false);
		else {
			SEIMMessageManager.getInstance(seIMService)
					.syncVCardBeforeQuerySessionMessage(callback);
		}

	}

	/**
	 * 保存VCard信息
	 * 
	 * @param vCard
	 * @param callback
	 */
	public void saveVCardInfo(SEIMVCard vCard,
			SEIMOperationCallback callback) {
		// Replies null under TYPE_SAVE_VCARD when no service is bound; vCard is passed on without
		// a check.
		if (seIMService == null)
			callback.response(SEIMOperationCallback.TYPE_SAVE_VCARD, null);
		else {
			SEIMRosterManager.getInstance(seIMService).saveVCardByJid(vCard,
					callback);
		}
	}

	/**
	 * 判断userJid是否是你的好友
	 * 
	 * @param userJid
	 * @return
	 */
	public boolean isFriends(String userJid, SEIMOperationCallback callback) {
		// Returns false and calls back false when no service is bound, so callback must be
		// non-null on that path; otherwise returns the manager's answer.
		boolean result = false;
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_IS_FRIENDS, false);
		} else {
			result = SEIMRosterManager.getInstance(seIMService).isFriends(
					userJid, callback);
		}

		return result;
	}

	/**
	 * 定义消息监听类，服务绑定时生效.
	 * 
	 * @param messageListener
	 */
	public void setSEIMMessageListener(SEIMMessageListener messageListener) {
		// Stored only; onServiceConnected gives it to both the chat manager and the discussion
		// manager.
		imMessageListener = messageListener;
	}

	/**
	 * 发送消息（好友或群聊）
	 * 
	 * @param message
	 * @return
	 */
	public boolean sendMessage(SEIMMessage message) {
		// Returns false when there is no service, no message, or an empty to. Otherwise a room jid
		// in to goes to the discussion manager and any other jid to the chat manager, and that
		// manager's result is returned.
		if (seIMService == null)
			return false;
		else {
			if (message == null)
				return false;
			if (TextUtils.isEmpty(message.to)) {
				return false;
			} else if (SEIMSdkHelper.isRoomJid(message.to)) {
				return SEIMDiscussionManager.getInstance(seIMService)
						.safetySendMucMessage(message);
			} else {
				return SEIMChatManager.getInstance(seIMService).sendMessage(
						message);
			}
		}
	}

	/**
	 * 临时会话的发(视频/语音)消息
	 * 
	 * @param to
	 * @param msgText
	 */
	public void sendAVMessage(String to, String msgText) {
		// Only logs when no service is bound; there is no return value or callback to report
		// failure.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendAVMessage fail error.msg= setIMService is null");
		} else {
			SEIMChatManager.getInstance(seIMService).sendAVMessage(to, msgText);
		}
	}

	/***
	 * 发送视频/语音消息状态
	 * 
	 * @param to
	 *            消息发送目标
	 * @param roomId
	 *            房间号Id
	 * @param avType
	 *            会话类型（视频、音频）
	 * @param avEvent
	 *            状态事件
	 */
	public void sendAVMessage(String to, String roomId, String avType,
			String avEvent) {
		// Same unbound handling as the two-argument overload; the four values are passed on
		// unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendAVMessage fail error.msg= setIMService is null");
		} else {
			SEIMChatManager.getInstance(seIMService).sendAVMessage(to, roomId,
					avType, avEvent);
		}
	}

	/**
	 * 发送文件传输消息
	 * 
	 * @param fileInfo
	 */
	public void sendFileTransferMessage(SEIMFileTransferInfo fileInfo) {
		if (seIMService == null)
			Log4j.debug("--- SEIMSdk sendFileTransferMessage fail error.msg= setIMService is null");
		else {
			if (fileInfo == null)
				Log4j.debug("--- SEIMSdk sendFileTransferMessage fail fileInfo is null");
			else {
				// fileInfo.status is dereferenced for this log line, so it must be non-null.
				Log4j.debug("--- SEIMSdk sendFileTransferMessage fileInfo.to="
						+ fileInfo.to + ",  sendStatus="
						+ fileInfo.status.toString());
				// Room jids go to the discussion manager and any other target to the chat manager,
				// as in sendMessage.
				if (SEIMSdkHelper.isRoomJid(fileInfo.to)) {
					SEIMDiscussionManager.getInstance(seIMService)
							.sendFileTransferMessage(fileInfo);
				} else {
					SEIMChatManager.getInstance(seIMService)
							.sendFileTransferMessage(fileInfo);
				}
			}
		}
	}

	/**
	 * 检查用户在线状态
	 * 
	 * @param userJid
	 *            用户jid
	 * @param callBack
	 */
	public void checkUserStatus(String userJid,
			SEIMOperationCallback callBack) {
		// Sends the fixed command "getPresence" through the general command path. A missing
		// service is reported under TYPE_SEND_COMMAND_MESSAGE.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendCommandMessage(userJid,
					"getPresence", callBack);
		}
	}

	/**
	 * 检查用户在线状态
	 * 
	 * @param userJid
	 * @param callBack
	 */
	public void checkUserStatus(String[] userJid,
			SEIMOperationCallback callBack) {
		// Array overload of the presence check; the whole array goes to the manager in one call.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendCommandMessage(userJid,
					"getPresence", callBack);
		}
	}

	/**
	 * 发送指定命令的Message
	 * 
	 * @param userJid
	 * @param command
	 * @param callBack
	 */
	public void sendCommandMessage(String userJid, String command,
			SEIMOperationCallback callBack) {
		// callBack must be non-null when no service is bound; command is passed on unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendCommandMessage(userJid,
					command, callBack);
		}
	}

	/**
	 * 发送指定命令的Message
	 * 
	 * @param roomId
	 * @param userJid
	 * @param command
	 * @param callBack
	 */
	public void sendCommandMessage(String roomId, String userJid,
			String command, SEIMOperationCallback callBack) {
		// roomId is passed on with the single userJid and the command, through the manager's room
		// overload.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendCommandMessage(roomId,
					new String[] { userJid }, command, callBack);
		}
	}

	/**
	 * 根据条件查询user的消息列表（包含的条件是：起始位置，信息量大小）
	 * 
	 * @param userJid
	 * @param index
	 * @param loadSize
	 * @param callback
	 */
	public void queryChatMessageByLimit(String userJid, int index,
			int loadSize, SEIMOperationCallback callback) {
		// Checks for a service first, then for an empty jid, and replies null in both cases. index
		// and loadSize pass on unchecked, and room jids go to the discussion manager.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryChatMessageByLimit fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST,
					null);
		} else if (TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk queryChatMessageByLimit fail error.msg= userJid is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST,
					null);
		} else {
			if (SEIMSdkHelper.isRoomJid(userJid)) {
				SEIMDiscussionManager.getInstance(seIMService)
						.queryChatMessageByLimit(userJid, index, loadSize,
								callback);
			} else {
				SEIMChatManager.getInstance(seIMService)
						.queryChatMessageByLimit(userJid, index, loadSize,
								callback);
			}

		}
	}

	/**
	 * 匹配所有消息的列表
	 * 
	 * @param callback
	 */
	public void queryMessages(SEIMOperationCallback callback) {
		// Replies null under TYPE_QUERY_MESSAGE_LIST when no service is bound; otherwise the chat
		// manager answers.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessages fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_LIST,
					null);
		} else {
			SEIMChatManager.getInstance(seIMService).queryMessage(callback);
		}
	}

	/**
	 * 根据消息ID查询消息
	 * 
	 * @param messageId
	 * @param callback
	 */
	public void queryMessagesByMessageId(String messageId,
			SEIMOperationCallback callback) {

		// An empty messageId is checked first and only logged, so the callback is not called in
		// that case, unlike the unbound case below.
		if (TextUtils.isEmpty(messageId)) {
			Log4j.debug("--- SEIMSdk queryMessagesByMessageId fail error.msg= messageId is empty");
		} else if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessagesByMessageId fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_ID,
					null);
		} else {
			SEIMChatManager.getInstance(seIMService).queryMessageByMessageId(
					messageId, callback);
		}

	}

	/**
	 * 根据关键字查询消息列表
	 * 
	 * @param keyWord
	 * @param callback
	 */
	public void queryMessageByKeyword(String keyWord,
			SEIMOperationCallback callback) {
		// Keyword searches go to the message manager; keyWord itself is not checked here.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessageByKeyword fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_KEYWORD, null);
		} else {
			SEIMMessageManager.getInstance(seIMService).queryMessageByKeyword(
					keyWord, callback);
		}
	}

	/**
	 * 根据消息类型查询消息列表
	 * 
	 * @param type
	 * @param callback
	 */
	public void queryMessageByType(int type, SEIMOperationCallback callback) {
		// Type-only queries go to the chat manager, while the combined type and keyword query
		// below uses the message manager.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessageByType fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE,
					null);
		} else {
			SEIMChatManager.getInstance(seIMService).queryMessageByType(type,
					callback);
		}
	}

	/**
	 * 根据消息类型、关键字查询消息列表
	 * 
	 * @param type
	 * @param keyWord
	 * @param callback
	 */
	public void queryMessageByTypeAndKeyword(int type, String keyWord,
			SEIMOperationCallback callback) {
		// Replies null under its own type code when no service is bound.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessageByTypeAndKeyword fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD,
					null);
		} else {
			SEIMMessageManager.getInstance(seIMService)
					.queryMessageByTypeAndKeyword(type, keyWord, callback);
		}
	}

	/**
	 * 根据消息大小，查询未读消息
	 * 
	 * @param loadSize
	 * @param callback
	 */
	public void queryUnReadMessageByLoadSize(int loadSize,
			SEIMOperationCallback callback) {
		// loadSize is passed on unchecked; with no service the reply is null.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryUnReadMessageByLoadSize fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_UNREAD_MESSAGE_BY_LOADSIZE,
					null);
		} else {
			SEIMMessageManager.getInstance(seIMService)
					.queryUnReadMessageByLoadSize(loadSize, callback);
		}
	}

	/**
	 * 根据起始位置和信息量大小，查询未读信息
	 * 
	 * @param index
	 * @param loadSize
	 * @param callback
	 */
	public void queryUnReadMessageByLimited(int index, int loadSize,
			SEIMOperationCallback callback) {
		// index and loadSize are passed on unchecked; with no service the reply is null.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryUnReadMessageByLimited fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_UNREAD_MESSAGE_BY_LIMITED,
					null);
		} else {
			SEIMMessageManager.getInstance(seIMService)
					.queryUnReadMessageByLimited(index, loadSize, callback);
		}
	}

	/**
	 * 读取会话消息列表
	 * 
	 * @param callback
	 */
	public void querySessionMessageList(SEIMOperationCallback callback) {
		// Example trace: this becomes querySessionMessageList(0, callback), then
		// querySessionMessageList(1, 0, callback), so chatType 1 and category 0 reach the message
		// manager.
		querySessionMessageList(0, callback);
	}

	/**
	 * 读取会话消息列表
	 * 
	 * @param category
	 * @param callback
	 */
	public void querySessionMessageList(int category,
			SEIMOperationCallback callback) {
		// Supplies chatType 1 and keeps the caller's category.
		querySessionMessageList(1, category, callback);
	}

	/**
	 * 读取会话消息列表
	 * 
	 * @param chatType
	 * @param category
	 * @param callback
	 */
	public void querySessionMessageList(int chatType, int category,
			SEIMOperationCallback callback) {
		// Replies null when no service is bound; otherwise both numbers go to the message manager
		// unchanged.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk querySessionMessageList fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_SESSION_MESSAGELIST, null);
		} else {
			SEIMMessageManager.getInstance(seIMService)
					.querySessionMessageList(chatType, category, callback);
		}
	}

	/**
	 * 获取离线消息
	 */
	public void fetchOfflineMessage() {
		// Only logs when no service is bound.
		if (seIMService == null)
			Log4j.debug("--- SEIMSdk fetchOfflineMessage fail error.msg= setIMService is null");
		else
			seIMService.fetchOfflineMessage();
	}

	/**
	 * <p>
	 * Description: 查询所有未读消息的条数（category为0）
	 * </p>
	 * 
	 * @return
	 */
	public int queryAllUnReadMessageCount() {
		// Uses category 0.
		return queryAllUnReadMessageCountByCategory(0);
	}

	/**
	 * <p>
	 * Description: 查询所有未读消息的条数
	 * </p>
	 * 
	 * @param category
	 *            消息类别
	 * @return 服务未绑定时返回-1
	 */
	public int queryAllUnReadMessageCountByCategory(int category) {
		// Returns -1 when no service is bound, which keeps that case apart from a real count of
		// zero.
		return (seIMService == null) ? -1 : SEIMMessageManager.getInstance(
				seIMService).queryAllUnReadMessageCount(category);
	}

	/**
	 * 根据消息ID删除会话（联系人）消息
	 * 
	 * @param messageId
	 * @return true（成功），false（失败）
	 */
	public boolean deleteChatMessageByMessageId(String messageId) {
		// False for no service or an empty id; otherwise the manager's result. The four delete
		// methods below follow the same rule.
		return (seIMService == null || TextUtils.isEmpty(messageId)) ? false
				: SEIMMessageManager.getInstance(seIMService)
						.deleteChatMessageByMessageId(messageId);
	}

	/**
	 * 根据消息ID删除会话（群聊）消息
	 * 
	 * @param messageId
	 * @return true（成功），false（失败）
	 */
	public boolean deleteDiscussionMessageByMessageId(String messageId) {
		return (seIMService == null || TextUtils.isEmpty(messageId)) ? false
				: SEIMMessageManager.getInstance(seIMService)
						.deleteDiscussionMessageByMessageId(messageId);
	}

	/**
	 * 删除指定用户的所有会话聊天记录
	 * 
	 * @param userJid
	 * 
	 * @return
	 */
	public boolean deleteMessageByUserJid(String userJid) {
		return (seIMService == null || TextUtils.isEmpty(userJid)) ? false
				: SEIMMessageManager.getInstance(seIMService)
						.deleteMessageByUserJid(userJid);
	}

	/**
	 * 根据userJid、category删除消息
	 * 
	 * @param userJid
	 * @param category
	 *            消息类别
	 * 
	 * @return
	 */
	public boolean deleteMessageByUserJidAndCategory(String userJid,
			int category) {
		return (seIMService == null || TextUtils.isEmpty(userJid)) ? false
				: SEIMMessageManager.getInstance(seIMService)
						.deleteMessageByUserJidAndCategory(userJid, category);
	}

	/**
	 * 根据userJid、category从会话列表中删除消息
	 * 
	 * @param userJid
	 * @param category
	 *            消息类别
	 * @return
	 */
	public boolean deleteMessageByUserJidAndCategoryFromSessionList(
			String userJid, int category) {
		return (seIMService == null || TextUtils.isEmpty(userJid)) ? false
				: SEIMMessageManager.getInstance(seIMService)
						.deleteMessageByUserJidAndCategoryFromSessionList(
								userJid, category);
	}

	/**
	 * 根据userJid、category重置会话列表中的消息状态
	 * 
	 * @param userJid
	 * @param category
	 * @return true (成功)，false (失败)
	 */
	public boolean updateMessageSessionStatusByUserJidAndCategory(
			String userJid, int category) {
		// Calls the manager's resetMessageByUserJidAndCategoryFromSessionList; false when no
		// service is bound or userJid is empty.
		return (seIMService == null || TextUtils.isEmpty(userJid)) ? false
				: SEIMMessageManager.getInstance(seIMService)
						.resetMessageByUserJidAndCategoryFromSessionList(
								userJid, category);
	}

	/**
	 * 通过category将对应的消息改变成已读
	 * 
	 * @param category
	 */
	public boolean setMessageStatusRead(int category) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusRead fail error.msg= setIMService is null");
		} else {
			// category中带有群聊标识位(0x20)时按群聊处理
			boolean isDisscussion = ((category & 0x20) == 0x20) ? true
					: false;
			// Example: category 0x28 (40) gives 40 & 0x20 = 0x20, so the discussion manager
			// handles it; category 8 gives 8 & 0x20 = 0, so the chat manager does. Returns false
			// when no service is bound.
			result = (isDisscussion) ? SEIMDiscussionManager
					.getInstance(seIMService).setMessageStatusRead(category)
					: SEIMChatManager.getInstance(seIMService)
							.setMessageStatusRead(category);
		}

		return result;
	}

	/**
	 * 通过userJid更新对应的消息改变成已读
	 * <p>
	 * 群聊使用category 32，单聊使用category 8；
	 * 若需要指定category，使用setMessageStatusRead(String userJid, int category)方法
	 * </p>
	 * 
	 * @param userJid
	 */
	public boolean setMessageStatusRead(String userJid) {
		// Example: a room jid uses category 32, which carries the 0x20 bit tested by the category
		// overload, and any other jid uses 8. An empty jid returns false without any call.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusRead fail error.msg= setIMService is null");
		} else if (!TextUtils.isEmpty(userJid)) {
			result = (SEIMSdkHelper.isRoomJid(userJid)) ? SEIMDiscussionManager
					.getInstance(seIMService).setMessageStatusRead(userJid,
							32) : SEIMChatManager
					.getInstance(seIMService).setMessageStatusRead(userJid,
							8);
		}

		return result;
	}

	/**
	 * 通过category、userJid更新对应的消息改变成已读
	 * 
	 * @param userJid
	 *            用户Jid
	 * @param category
	 *            消息绑定类别
	 * @return
	 */
	public boolean setMessageStatusRead(String userJid, int category) {
		// Same routing by room jid, but the caller's category is passed unchanged to whichever
		// manager is chosen.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusRead fail error.msg= setIMService is null");
		} else if (!TextUtils.isEmpty(userJid)) {
			result = (SEIMSdkHelper.isRoomJid(userJid)) ? SEIMDiscussionManager
					.getInstance(seIMService).setMessageStatusRead(userJid,
							category) : SEIMChatManager.getInstance(seIMService)
					.setMessageStatusRead(userJid, category);
		}

		return result;
	}

	/**
	 * 根据消息ID更新消息状态
	 * 
	 * @param msgID
	 * @param chatType
	 * @param status
	 */
	public boolean setMessageStatusByMsgId(String msgID, int chatType,
			int status) {
		// Checks the service and then msgID; one message manager handles both chat types, so
		// chatType is only passed along.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusByMsgId fail error.msg= setIMService is null");
		} else if (TextUtils.isEmpty(msgID)) {
			Log4j.debug("--- SEIMSdk setMessageStatusByMsgId fail error.msg= setMessageStatusByMsgId is empty");
		} else {
			Log4j.debug("--- SEIMSdk setMessageStatusByMsgId messageId=" + msgID
					+ ",  status=" + status);
			result = SEIMMessageManager.getInstance(seIMService)
					.setMessageStatusByMsgId(msgID, chatType, status);
		}

		return result;
	}

	/**
	 * 根据消息ID更新消息发送状态
	 * 
	 * @param msgID
	 * @param chatType
	 * @param sendStatus
	 * 
	 * @return
	 */
	public boolean setMessageSendStatusByMsgId(String msgID, int chatType,
			int sendStatus) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageSendStatusByMsgId fail error.msg= setIMService is null");
		} else if (TextUtils.isEmpty(msgID)) {
			Log4j.debug("--- SEIMSdk setMessageSendStatusByMsgId fail error.msg= messageId is empty");
		} else {
			Log4j.debug("--- SEIMSdk setMessageSendStatusByMsgId messageId="
					+ msgID + ",  sendStatus=" + sendStatus);
			// Only chatType equal to TYPE_CHAT_DISCUSSION (2) goes to the discussion manager; 1
			// and any other value go to the chat manager.
			result = (chatType == SEIMMessageListener.TYPE_CHAT_DISCUSSION) ? SEIMDiscussionManager
					.getInstance(seIMService).setMessageSendStatusByMsgId(
							msgID, chatType, sendStatus)
					: SEIMChatManager.getInstance(seIMService)
							.setMessageSendStatusByMsgId(msgID, chatType,
									sendStatus);
		}

		return result;
	}

	/**
	 * 更新消息的本地文件路径
	 * 
	 * @param msgID
	 * @param chatType
	 * @param localPath
	 * 
	 * @return
	 */
	public boolean setMessageFileLocalPath(String msgID, int chatType,
			String localPath) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageFileLocalPath fail error.msg= setIMService is null");
		} else {
			if (TextUtils.isEmpty(msgID)) {
				Log4j.debug("--- SEIMSdk setMessageFileLocalPath fail error.msg= messageId must not be empty");
			} else {
				// Routed by chatType in the same way as send status, but chatType itself is not
				// passed to either manager.
				result = (chatType == SEIMMessageListener.TYPE_CHAT_DISCUSSION) ? SEIMDiscussionManager
						.getInstance(seIMService).setMessageFileLocalPath(
								msgID, localPath)
						: SEIMChatManager.getInstance(seIMService)
								.setMessageFileLocalPath(msgID, localPath);
			}
		}

		return result;
	}

	/**
	 * 根据messageId修改消息已读状态
	 * 
	 * @param messageId
	 * @return
	 */
	public boolean setMessageStatusReadByMsgId(String messageId) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusReadByMsgId fail error.msg= setIMService is null");
		} else {
			// Handled by the chat manager whatever the message's chat type; messageId is not
			// checked here.
			result = SEIMChatManager.getInstance(seIMService)
					.setMessageStatusReadByMsgId(messageId);
		}
		return result;
	}

	/**
	 * 设置会话的邀请状态
	 * 
	 * @param msgID
	 * @param inviteStatus
	 */
	public boolean setMessageInviteStatusByMsgId(String msgID, int inviteStatus) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageInviteStatusByMsgId fail error.msg= setIMService is null");
		} else {
			// Chat manager only; msgID and inviteStatus pass on unchecked, and false is returned
			// when no service is bound.
			result = SEIMChatManager.getInstance(seIMService)
					.setMessageInviteStatusByMsgId(msgID, inviteStatus);
		}

		return result;
	}

	/**
	 * 设置聊天消息的传送回执状态
	 * 
	 * @param deliveryStatus
	 */
	public boolean setMessageDeliveryStatusByMsgId(String msgID,
			int deliveryStatus) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageDeliveryStatusByMsgId fail error.msg= setIMService is null");
		} else {
			// Chat-message counterpart of setMessageDeliveryStatusByMsgIdForDiscussion; false when
			// no service is bound.
			result = SEIMChatManager.getInstance(seIMService)
					.setMessageDeliveryStatusByMsgId(msgID, deliveryStatus);
		}

		return result;
	}

	/**
	 * 设置群聊天消息的传送回执状态
	 * 
	 * @param deliveryStatus
	 */
	public boolean setMessageDeliveryStatusByMsgIdForDiscussion(String msgID,
			int deliveryStatus) {
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageDeliveryStatusByMsgIdForDiscussion fail error.msg= setIMService is null");
		} else {
			// Same call on the discussion manager.
			result = SEIMDiscussionManager.getInstance(seIMService)
					.setMessageDeliveryStatusByMsgId(msgID, deliveryStatus);
		}

		return result;
	}

	/**
	 * 发送请求订阅者关注的message
	 * 
	 * @param userJid
	 *            用户ID
	 * @param callback
	 */
	public void sendSubscribe(String userJid,
			SEIMOperationCallback callback) {
		// Fills in an empty verification text; the next overload then adds an empty timestamp.
		sendSubscribe(userJid, "", callback);
	}

	/**
	 * 发送请求订阅者关注的message
	 * 
	 * @param userJid
	 *            用户ID
	 * @param verifyContent
	 * @param callback
	 */
	public void sendSubscribe(String userJid, String verifyContent,
			SEIMOperationCallback callback) {
		sendSubscribe(userJid, verifyContent, "", callback);
	}

	/**
	 * 发送请求订阅者关注的message
	 * 
	 * @param userJid
	 *            用户ID
	 * @param verifyContent
	 * @param timestamp
	 * @param callback
	 */
	public void sendSubscribe(String userJid, String verifyContent,
			String timestamp, SEIMOperationCallback callback) {
		// callback must be non-null on the unbound path; the three strings pass to the chat
		// manager unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendSubscribed fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_SUBSCRIBED, null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendSubscribe(userJid,
					verifyContent, timestamp, callback);
		}
	}

	/**
	 * 发送收到订阅者关注的message
	 * 
	 * @param userJid
	 *            用户ID
	 * @param callback
	 */
	public void sendSubscribed(String userJid,
			SEIMOperationCallback callback) {
		// Replies null under TYPE_SEND_SUBSCRIBED when no service is bound.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendSubscribed fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_SUBSCRIBED, null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendSubscribed(userJid,
					callback);
		}
	}

	/**
	 * 发送取消订阅消息
	 * 
	 * @param userJid
	 * @param callback
	 */
	public void sendUnSubscribed(String userJid,
			SEIMOperationCallback callback) {
		// Fills in an empty reason; the next overload then adds an empty timestamp.
		sendUnSubscribed(userJid, "", callback);
	}

	/**
	 * 发送取消订阅消息
	 * 
	 * @param userJid
	 * @param reason
	 * @param callback
	 */
	public void sendUnSubscribed(String userJid, String reason,
			SEIMOperationCallback callback) {
		sendUnSubscribed(userJid, reason, "", callback);
	}

	/**
	 * 发送取消订阅消息
	 * 
	 * @param userJid
	 * @param reason
	 * @param timestamp
	 * @param callback
	 */
	public void sendUnSubscribed(String userJid, String reason,
			String timestamp, SEIMOperationCallback callback) {
		// Replies null under TYPE_SEND_UNSUBSCRIBED when no service is bound.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendUnSubscribed fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_UNSUBSCRIBED,
					null);
		} else {
			SEIMChatManager.getInstance(seIMService).sendUnSubscribed(userJid,
					reason, timestamp, callback);
		}
	}

	/**
	 * 通过本地发送的消息，需保存到数据库
	 * 
	 * @param message
	 */
	public void saveMessageToDB(SEIMMessage message) {
		// Checks the service, then the message, then cmJid, and only logs on failure with no
		// result to the caller.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk saveMessageToDB fail error.msg= setIMService is null");
		} else if (message == null) {
			Log4j.debug("--- SEIMSdk saveMessageToDB fail error.msg= message must not be null");
		} else {
			if (TextUtils.isEmpty(message.cmJid)) {
				Log4j.debug("--- SEIMSdk saveMessageToDB fail error.msg= message cmJid must not be empty");
			} else {
				// Routes by message.cmJid, not message.to as sendMessage does; room jids go to the
				// discussion manager.
				if (SEIMSdkHelper.isRoomJid(message.cmJid)) {
					SEIMDiscussionManager.getInstance(seIMService)
							.saveMessageToDB(message);
				} else {
					SEIMChatManager.getInstance(seIMService).saveMessageToDB(
							message);
				}
			}

		}
	}

	/**
	 * 设置主页面Activity
	 * 
	 * @param activity
	 */
	public void setMainActivity(Activity activity) {
		// A null activity is ignored silently. Otherwise its fully qualified class name is stored,
		// so the class can be named later without holding the Activity.
		if (activity != null)
			setProperty(KEY_MAIN_ACTIVITY_CLASSNAME, activity.getClass()
					.getName());
	}

	/**
	 * 设置主页面ActivityClassName
	 * 
	 * @param className
	 */
	public void setMainActivity(String className) {
		// An empty name is logged and not stored, so an earlier value stays in place.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setMainActivity fail error.msg= className is empty");
		} else {
			setProperty(KEY_MAIN_ACTIVITY_CLASSNAME, className);
		}
	}

	/**
	 * 设置聊天页面Activity
	 * 
	 * @param activity
	 */
	public void setChatActivity(Activity activity) {
		// Same pattern as setMainActivity, under the chat key.
		if (activity != null)
			setProperty(KEY_CHAT_ACTIVITY_CLASSNAME, activity.getClass()
					.getName());
	}

	/**
	 * 设置聊天页面ActivityClassName
	 * 
	 * @param className
	 */
	public void setChatActivity(String className) {
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setChatActivity fail error.msg= className is empty");
		} else {
			setProperty(KEY_CHAT_ACTIVITY_CLASSNAME, className);
		}
	}

	/**
	 * 设置添加好友页面Activity
	 * 
	 * @param activity
	 */
	public void setAddFriendsHandlerActivity(Activity activity) {
		// Same pattern under the add-friend key.
		if (activity != null)
			setProperty(KEY_ADD_FRIEND_ACTIVITY_CLASSNAME, activity.getClass()
					.getName());
	}

	/**
	 * 设置添加好友页面ActivityClassName
	 * 
	 * @param className
	 */
	public void setAddFriendsHandlerActivity(String className) {
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setAddFriendsHandlerActivity fail error.msg= className is empty");
		} else {
			setProperty(KEY_ADD_FRIEND_ACTIVITY_CLASSNAME, className);
		}
	}

	/**
	 * 设置公告处理页面Activity
	 * 
	 * @param activity
	 */
	public void setNotificationHandlerActivity(Activity activity) {
		// Same pattern under the notification key.
		if (activity != null)
			setProperty(KEY_NOTIFICATION_ACTIVITY_CLASSNAME, activity
					.getClass().getName());
	}

	/**
	 * 设置公告处理页面ActivityClassName
	 * 
	 * @param className
	 */
	public void setNotificationHandlerActivity(String className) {
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setNotificationHandlerActivity fail error.msg= className is empty");
		} else {
			setProperty(KEY_NOTIFICATION_ACTIVITY_CLASSNAME, className);
		}
	}

	/**
	 * 设置任务/待办事项处理页面Activity
	 * 
	 * @param activity
	 */
	public void setTaskHandlerActivity(Activity activity) {
		// Same pattern under the task key.
		if (activity != null)
			setProperty(KEY_TASK_ACTIVITY_CLASSNAME, activity.getClass()
					.getName());
	}

	/**
	 * 设置任务/待办事项处理页面ActivityClassName
	 * 
	 * @param className
	 */
	public void setTaskHandlerActivity(String className) {
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setTaskHandlerActivity fail error.msg= className is empty");
		} else {
			setProperty(KEY_TASK_ACTIVITY_CLASSNAME, className);
		}
	}

	/**
	 * 设置其他待处理事项Activity
	 * 
	 * @param activity
	 */
	public void setPushHandlerActivity(Activity activity) {
		// Same pattern under the push key.
		if (activity != null)
			setProperty(KEY_PUSH_ACTIVITY_CLASSNAME, activity.getClass()
					.getName());
	}

	/**
	 * 设置其他待处理事项ActivityClassName
	 * 
	 * @param className
	 */
	public void setPushHandlerActivity(String className) {
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setPushHandlerActivity fail error.msg= className is empty");
		} else {
			setProperty(KEY_PUSH_ACTIVITY_CLASSNAME, className);
		}
	}

	/**
	 * 记录当前聊天的联系人
	 * 
	 * @param jid
	 */
	public void setCurrentChatUserJid(String jid) {
		// An empty jid is not stored, so this method cannot clear an earlier value.
		if (TextUtils.isEmpty(jid)) {
			Log4j.debug("--- SEIMSdk setCurrentChatUserJid fail error.msg= userJid is empty");
		} else {
			setProperty(KEY_CHAT_CURRENT_USERJID, jid);
		}
	}

	/**
	 * 定义群组监听类，服务绑定时生效.
	 * 
	 * @param discussionListener
	 */
	public void setSEIMDiscussionListener(
			SEIMDiscussionListener discussionListener) {
		// Stored only; given to the discussion manager at the next onServiceConnected.
		imDiscussionListener = discussionListener;
	}

	/**
	 * 返回您已经加入的服务器上的所有房间
	 * 
	 * @param callback
	 */
	public void getJoinedRoomsList(SEIMOperationCallback callback) {
		// Replies null when no service is bound; otherwise the discussion manager answers.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk getJoinedRoomsList fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_JOINED_ROOMS_LIST, null);
		} else {
			SEIMDiscussionManager.getInstance(seIMService).getJoinedRoomsList(
					callback);
		}
	}

	/**
	 * 创建临时会话组
	 * 
	 * @param params
	 * @param callback
	 */
	public void createDiscussion(final DiscussionConfiguration params,
			SEIMOperationCallback callback) {
		// Checks params, then the room name, then the service, and replies null at the first
		// failure. params is only read here.
		if (params == null) {
			Log4j.debug("--- SEIMSdk createDiscussion fail error.msg= DiscussionConfiguration is null");
			callback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION,
					null);
		} else {
			if (TextUtils.isEmpty(params.getRoomName())) {
				Log4j.debug("--- SEIMSdk createDiscussion fail error.msg= roomName is empty");
				callback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION,
						null);
			} else if (seIMService == null) {
				Log4j.debug("--- SEIMSdk createDiscussion fail error.msg= setIMService is null");
				callback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION,
						null);
			} else {
				SEIMDiscussionManager.getInstance(seIMService).createDiscussion(
						params, callback);
			}
		}

	}

	/**
	 * 修改房间配置
	 * 
	 * @param params
	 * @param callback
	 */
	public void modifyDiscussionConfigration(
			final DiscussionConfiguration params, SEIMOperationCallback callback) {
		// Checks the service, then params, then the room name, and replies false at the first
		// failure.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk modifyDiscussionConfigration fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION,
					false);
		} else if (params == null) {
			Log4j.debug("--- SEIMSdk modifyDiscussionConfigration fail error.msg= DiscussionConfiguration is null");
			callback.response(
					SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION,
					false);
		} else {
			if (TextUtils.isEmpty(params.getRoomName())) {
				Log4j.debug("--- SEIMSdk modifyDiscussionConfigration fail error.msg= roomName is empty");
				callback.response(
						SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION,
						false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService)
						.modifyDiscussionConfigration(params, callback);
			}
		}
	}

	/**
	 * 加入一个临时会话组
	 * 
	 * @param discussionRoomId
	 * @param callBack
	 */
	public void joinDiscussion(String discussionRoomId,
			SEIMOperationCallback callBack) {
		// Replies false for no service or an empty room id, and does not log the empty-id case.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk joinDiscussion fail error.msg= setIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_JOIN_DISCUSSION, false);
		} else {
			if (TextUtils.isEmpty(discussionRoomId)) {
				callBack.response(SEIMOperationCallback.TYPE_JOIN_DISCUSSION,
						false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService).joinDiscussion(
						discussionRoomId, callBack);
			}
		}
	}

	/**
	 * 邀请组员邀请到群聊中
	 * 
	 * @param roomId
	 * @param userJids
	 * @param reason
	 * @param callback
	 */
	public void inviteUserJoinDiscussion(String roomId, List<String> userJids,
			String reason, SEIMOperationCallback callback) {
		// Needs a service, a non-empty roomId and at least one jid; each failure replies null.
		// Example: an empty list replies without contacting the manager.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk inviteUserJoinDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION,
					null);
		} else {
			if (TextUtils.isEmpty(roomId)) {
				Log4j.debug("--- SEIMSdk inviteUserJoinDiscussion fail error.msg= roomId must not be empty");
				callback.response(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION,
						null);
			} else {
				if (userJids == null || userJids.size() == 0) {
					Log4j.debug("--- SEIMSdk inviteUserJoinDiscussion fail error.msg= there is no invite userJids");
					callback.response(
							SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION,
							null);
				} else {
					SEIMDiscussionManager.getInstance(seIMService)
							.inviteUserJoinDiscussion(roomId, userJids, reason,
									callback);
				}
			}
		}
	}

	/**
	 * 拒绝被邀请组到群聊中
	 * 
	 * @param roomId
	 * @param inviter
	 * @param reason
	 */
	public boolean decline(String roomId, String inviter, String reason) {
		// No argument checks here; returns false when no service is bound, otherwise the manager's
		// result.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk decline fail error.msg= setIMService is null");
		} else {
			result = SEIMDiscussionManager.getInstance(seIMService).decline(
					roomId, inviter, reason);
		}

		return result;
	}

	/**
	 * 同步群成员
	 * 
	 * @param discussionRoomId
	 * @param callBack
	 */
	public void syncDiscussionMembers(String discussionRoomId,
			SEIMOperationCallback callBack) {
		// Replies false for no service or an empty room id.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk syncDiscussionMemberList fail error.msg= setIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID,
					false);
		} else {
			if (TextUtils.isEmpty(discussionRoomId)) {
				callBack.response(
						SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID,
						false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService)
						.syncDiscussionMembers(discussionRoomId, callBack);
			}
		}
	}

	/**
	 * 获取管理员列表
	 * 
	 * @param roomId
	 * @param callback
	 */
	public void getModerators(String roomId, SEIMOperationCallback callback) {
		// Reports false under TYPE_GET_MODERATORS when no service is bound or roomId is empty.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk getModerators fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_GET_MODERATORS, false);
		} else {
			if (TextUtils.isEmpty(roomId)) {
				callback.response(SEIMOperationCallback.TYPE_GET_MODERATORS,
						false);
			}
		}
	}

	/**
	 * 获取参与者列表
	 * 
	 * @param roomId
	 * @param callback
	 */
	public void getParticipants(String roomId, SEIMOperationCallback callback) {
		// Reports false under TYPE_GET_PARTICIPANTS when no service is bound or roomId is empty.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk getParticipants fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_GET_PARTICIPANTS, false);
		} else {
			if (TextUtils.isEmpty(roomId)) {
				callback.response(SEIMOperationCallback.TYPE_GET_PARTICIPANTS,
						false);
			}
		}

	}

	/**
	 * 保存已加入的群列表到本地数据库
	 * 
	 * @param infos
	 */
	public void saveDiscussionsToDB(List<SEIMRoomInfo> infos) {
		// infos goes to the manager's bulkInsert unchecked; nothing is reported to the caller.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk saveDiscussionInfoToDB fail error.msg= setIMService is null");
		} else {
			SEIMDiscussionManager.getInstance(seIMService).bulkInsert(infos);
		}
	}

	/**
	 * 从本地数据读取群信息列表
	 * 
	 * @param callBack
	 */
	public void queryDiscussionListFromDB(
			SEIMOperationCallback callBack) {
		// Replies null when no service is bound.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryDiscussionInfoFromDB fail error.msg= setIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_QUERY_DISCUSSION_LIST, null);
		} else {
			SEIMDiscussionManager.getInstance(seIMService).queryDiscussionList(
					callBack);
		}

	}

	/**
	 * 根据群房间号从本地数据库读取群信息
	 * 
	 * @param roomId
	 * @param callback
	 */
	public void queryDiscussionInfoByRoomId(String roomId,
			SEIMOperationCallback callback) {
		// Replies null for no service or an empty roomId.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryDiscussionInfoByRoomId fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID, null);
		} else {
			if (TextUtils.isEmpty(roomId)) {
				Log4j.debug("--- SEIMSdk queryDiscussionInfoByRoomId fail error.msg= roomId must not be empty");
				callback.response(
						SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID,
						null);
			} else {
				SEIMDiscussionManager.getInstance(seIMService)
						.queryDiscussionInfoByRoomId(roomId, callback);
			}
		}
	}

	/**
	 * 根据群房间号从服务器同步一条群信息
	 * 
	 * @param roomJid
	 * @param callback
	 */
	public void syncDiscussionInfoByRoomId(String roomJid,
			SEIMOperationCallback callback) {
		// Replies null for no service or an empty roomJid.
		if (seIMService == null) {
			callback.response(
					SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID,
					null);
		} else {
			if (TextUtils.isEmpty(roomJid)) {
				callback.response(
						SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID,
						null);
			} else {
				SEIMDiscussionManager.getInstance(seIMService)
						.syncDiscussionInfoByRoomId(roomJid, callback);
			}
		}

	}

	/**
	 * 根据ID删除本地群信息
	 * 
	 * @param discussionId
	 */
	public void deleteDiscussionById(int discussionId) {
		// discussionId passes on unchecked; when no service is bound the method only logs.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk deleteDiscussionById fail error.msg= setIMService is null");
		} else {
			SEIMDiscussionManager.getInstance(seIMService).deleteDiscussionById(
					discussionId);
		}
	}

	/**
	 * 根据群房间号删除本地群信息
	 * 
	 * @param discussionRoomId
	 * @return
	 */
	public boolean deleteDiscussionByRoomId(String discussionRoomId) {
		// False for no service or an empty room id; otherwise the manager's result.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk deleteDiscussionByRoomId fail error.msg= setIMService is null");
		} else {
			if (TextUtils.isEmpty(discussionRoomId)) {
				Log4j.debug("--- SEIMSdk deleteDiscussionByRoomId fail error.msg= discussionRoomId is empty");
			} else {
				result = SEIMDiscussionManager.getInstance(seIMService)
						.deleteDiscussionByRoomId(discussionRoomId);
			}
		}

		return result;
	}

	/**
	 * 清除所有的房间信息
	 */
	public void clearDiscussionsData() {
		// Only logs when no service is bound.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk clearDiscussionData fail error.msg= setIMService is null");
		} else {
			SEIMDiscussionManager.getInstance(seIMService).clearDiscussionData();
		}
	}

	/**
	 * 根据房间ID，查询群成员（从数据库中查询）
	 * 
	 * @param roomId
	 * @param callBack
	 */
	public void queryDiscussionMembersByRoomId(String roomId,
			SEIMOperationCallback callBack) {
		// Member queries use SEIMDiscussionMembersManager rather than the discussion manager; no
		// service or an empty roomId replies null.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryDiscussionMembersByRoomId fail error.msg= setIMService is null");
			callBack.response(
					SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID,
					null);
		} else {
			if (TextUtils.isEmpty(roomId)) {
				callBack.response(
						SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID,
						null);
			} else {
				SEIMDiscussionMembersManager.getInstance(seIMService)
						.queryDiscussionMembersByRoomId(roomId, callBack);
			}
		}
	}

	/**
	 * 删除群人员
	 * 
	 * @param roomId
	 * @param discussionMemberJid
	 * @return
	 */
	public boolean deleteDiscussionMember(String roomId,
			String discussionMemberJid) {
		// Both roomId and the member jid must be non-empty; otherwise false is returned without
		// calling the manager.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk deleteDiscussionMember fail error.msg= setIMService is null");
		} else {
			if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(discussionMemberJid)) {
				Log4j.debug("--- SEIMSdk deleteDiscussionMember fail error.msg= roomId or userJid is empty");
			} else {
				result = SEIMDiscussionMembersManager.getInstance(seIMService)
						.deleteDiscussionMember(roomId, discussionMemberJid);
			}
		}

		return result;
	}

	/**
	 * 清空某个群的所有人
	 * 
	 * @param roomId
	 *            房间号
	 * @return true（成功）；false（失败）
	 */
	public boolean clearDiscussionMembers(String roomId) {
		// False for no service or an empty roomId; otherwise the members manager's result.
		boolean result = false;
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk clearDiscussionMembers fail error.msg= setIMService is null");
		} else {
			if (TextUtils.isEmpty(roomId)) {
				Log4j.debug("--- SEIMSdk clearDiscussionMembers fail error.msg= roomId is empty");
			} else {
				result = SEIMDiscussionMembersManager.getInstance(seIMService)
						.clearDiscussionMembers(roomId);
			}
		}

		return result;
	}

	/**
	 * 批量保存群人员
	 * 
	 * @param infos
	 */
	public void saveDiscussionMembers(
			List<SEIMDiscussionMemberInfo> infos) {
		// Passes a null callback, which the next overload allows.
		saveDiscussionMembers(infos, null);
	}

	/**
	 * 批量保存或修改群人员
	 * 
	 * @param infos
	 * @param callBack
	 */
	public void saveDiscussionMembers(
			List<SEIMDiscussionMemberInfo> infos,
			SEIMOperationCallback callBack) {
		// callBack is optional here, and when no service is bound it receives -1 as the result.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk saveDiscussionMembers fail error.msg= setIMService is null");
			if (callBack != null) {
				callBack.response(
						SEIMOperationCallback.TYPE_SAVE_DISCUSSION_MEMBERS, -1);
			}
		} else {
			SEIMDiscussionMembersManager.getInstance(seIMService).bulkInsert(
					infos, callBack);
		}

	}

	/**
	 * 更新群成员数量
	 * 
	 * @param roomId
	 * @param membersCount
	 */
	public void updateDiscussionMembersCount(String roomId, int membersCount) {
		// roomId and membersCount pass on unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk updateDiscussionMembersCount fail error.msg= setIMService is null");
		} else {
			SEIMDiscussionManager.getInstance(seIMService)
					.updateDiscussionMembersCount(roomId, membersCount);
		}

	}

	/**
	 * 修改群组中的昵称
	 * 
	 * @param roomId
	 *            房间号
	 * @param nickname
	 *            新的昵称
	 * @param callback
	 */
	public void changeNickname(String roomId, String nickname,
			SEIMOperationCallback callback) {
		// Both roomId and nickname must be non-empty; each failure replies false.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk changeNickname fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_CHANGE_NICKNAME, false);
		} else {
			if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(nickname)) {
				Log4j.debug("--- SEIMSdk changeNickname fail error.msg= roomId and nickname must not be empty");
				callback.response(SEIMOperationCallback.TYPE_CHANGE_NICKNAME, false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService).changeNickname(
						roomId, nickname, callback);
			}
		}

	}

	/**
	 * 修改群头像
	 * 
	 * @param roomId
	 * @param avatarUrl
	 * @param callback
	 */
	public void changeRoomAvatar(String roomId, String avatarUrl,
			SEIMOperationCallback callback) {
		// Only roomId is required; avatarUrl passes on unchecked and may be empty.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk changeRoomAvatar fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR, false);
		} else {
			if (TextUtils.isEmpty(roomId)) {
				Log4j.debug("--- SEIMSdk changeRoomAvatar fail error.msg= roomId must not be empty");
				callback.response(SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR, false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService).changeRoomAvatar(
						roomId, avatarUrl, callback);
			}
		}
	}

	/**
	 * 发送群配置变更通知
	 * 
	 * @param roomId
	 * @param statusCode
	 * @param callback
	 */
	public void sendNotificationOfConfigrationChange(String roomId,
			String statusCode, SEIMOperationCallback callback) {
		// Both roomId and statusCode must be non-empty; each failure replies false.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendNotificationOfConfigrationChange fail error.msg= setIMService is null");
			callback.response(
					SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED,
					false);
		} else {
			if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(statusCode)) {
				Log4j.debug("--- SEIMSdk sendNotificationOfConfigrationChange fail error.msg= roomId and statusCode must not be empty");
				callback.response(
						SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED,
						false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService)
						.sendNotificationOfConfigrationChange(roomId,
								statusCode, callback);
			}
		}

	}

	/**
	 * 踢出群成员
	 * 
	 * @param roomId
	 * @param nickname
	 * @param callback
	 */
	public void kickParticipant(String roomId, String nickname,
			SEIMOperationCallback callback) {
		// Fills in an empty reason.
		kickParticipant(roomId, nickname, "", callback);
	}

	/**
	 * 踢出群成员
	 * 
	 * @param roomId
	 * @param nickname
	 * @param reason
	 * @param callback
	 */
	public void kickParticipant(String roomId, String nickname, String reason,
			SEIMOperationCallback callback) {
		// Both roomId and nickname must be non-empty; each failure replies false.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk kickParticipant fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_KICK_PARTICIPANT, false);
		} else {
			if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(nickname)) {
				Log4j.debug("--- SEIMSdk kickParticipant fail error.msg= roomId and nickname must not be empty");
				callback.response(SEIMOperationCallback.TYPE_KICK_PARTICIPANT, false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService)
						.kickParticipant(roomId, nickname, reason, callback);
			}
		}

	}

	/**
	 * 离开群组
	 * 
	 * @param discussionRoomId
	 * @param userJid
	 * @param callback
	 */
	public void leaveDiscussion(String discussionRoomId, String userJid,
			SEIMOperationCallback callback) {
		// Leaving is sent as the "removeRoomMember" command with the user as the only member, so
		// every reply, failures included, comes under TYPE_SEND_COMMAND_MESSAGE.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk leaveDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE,
					null);
		} else {
			if (TextUtils.isEmpty(discussionRoomId) || TextUtils.isEmpty(userJid)) {
				Log4j.debug("--- SEIMSdk leaveDiscussion fail error.msg= discussionRoomId or userJid must not be empty");
				callback.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE,
						null);
			} else {
				SEIMChatManager.getInstance(seIMService).sendCommandMessage(
						discussionRoomId, new String[] { userJid },
						"removeRoomMember", callback);
			}
		}
	}

	/**
	 * 销毁群组
	 * 
	 * @param discussionRoomId
	 * @param callback
	 */
	public void destroyDiscussion(String discussionRoomId,
			SEIMOperationCallback callback) {
		// Fills in an empty reason and an empty alternate jid.
		destroyDiscussion(discussionRoomId, "", "", callback);
	}

	/**
	 * 销毁群组
	 * 
	 * @param discussionRoomId
	 * @param reason
	 * @param callback
	 */
	public void destroyDiscussion(String discussionRoomId, String reason,
			SEIMOperationCallback callback) {
		// Fills in an empty alternate jid.
		destroyDiscussion(discussionRoomId, reason, "", callback);
	}

	/**
	 * 销毁群组
	 * 
	 * @param discussionRoomId
	 * @param reason
	 * @param alternateJID
	 * @param callback
	 */
	public void destroyDiscussion(String discussionRoomId, String reason,
			String alternateJID, SEIMOperationCallback callback) {
		// Replies false for no service or an empty room id; reason and alternateJID pass on
		// unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk destroyDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_DESTROY_DISCUSSION,
					false);
		} else {
			if (TextUtils.isEmpty(discussionRoomId)) {
				Log4j.debug("--- SEIMSdk destroyDiscussion fail error.msg= discussionRoomId is empty");
				callback.response(SEIMOperationCallback.TYPE_DESTROY_DISCUSSION,
						false);
			} else {
				SEIMDiscussionManager.getInstance(seIMService).destroy(
						discussionRoomId, reason, alternateJID, callback);
			}
		}

	}

	/**
	 * 设置订阅消息监听
	 * 
	 * @param subscriptionListener
	 */
	public void setSubscriptionListener(
			SEIMSubscriptionListener subscriptionListener) {
		// Stored only; given to the chat manager at the next onServiceConnected.
		imSubscriptionListener = subscriptionListener;
	}

	/**
	 * 对象被GC回收时打印日志
	 */
	protected void finalize() throws Throwable {
		// Logs when the instance is collected, then runs the superclass finalizer.
		Log4j.debug("--- SEIMSdk has been collected by GC");
		super.finalize();
	}

	/**
	 * Created with the instance, before init can call bindXMPPService. The same object is used for
	 * every bind and unbind, so Android matches each unbind to the earlier bind.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log4j.debug("---SEIMSdk bindXMPPService  onServiceConnected ComponentName="
					+ name.getClassName());
			// A binder of any other type is ignored: no state changes and neither callback runs.
			if (service instanceof SEIMService.SEIMBinder) {
				// Marked bound before the service is read, so stopSEIMService unbinds even when
				// getService returns null.
				seIMServiceBound = true;
				seIMService = ((SEIMService.SEIMBinder) service).getService();
				if (seIMService != null) {
					// The stored listeners are attached before the pending login or the init
					// callback runs, so they are in place by then.
					if (imMessageListener != null) {
						SEIMChatManager.getInstance(seIMService)
								.setMessageListener(imMessageListener);
						SEIMDiscussionManager.getInstance(seIMService)
								.setMessageListener(imMessageListener);
					}

					if (imDiscussionListener != null) {
						SEIMDiscussionManager.getInstance(seIMService)
								.setDiscussionListener(imDiscussionListener);
					}
					if (imSubscriptionListener != null) {
						SEIMChatManager.getInstance(seIMService)
								.setSubscriptionListener(imSubscriptionListener);
					}
					if (imRosterListener != null) {
						SEIMRosterManager.getInstance(seIMService)
								.setRosterListener(imRosterListener);
					}
					// Example: login was called while unbound and set this flag. The flag is
					// cleared first so a later reconnection does not log in again, then the stored
					// credentials are used, and the init callback is skipped for this connection.
					if (doReBindSEIMService) {
						doReBindSEIMService = false;
						seIMSdkInstance.safetyLogin(currentLoginUserId,
								currentLoginPwd, mLoginCallBack);
					} else {
						if (imInitCallback != null)
							imInitCallback.response(SEIMInitCallback.ErrorCode.SUCCESS);
					}
				} else {
					// The binder gave no service, so the init callback, if any, gets FAIL.
					if (imInitCallback != null)
						imInitCallback.response(SEIMInitCallback.ErrorCode.FAIL);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log4j.debug("---SEIMSdk bindXMPPService  onServiceDisconnected ---");
			// Clears the service, so every method takes its unbound branch until the next
			// onServiceConnected; stored listeners and credentials are kept.
			seIMService = null;
			seIMServiceBound = false;
		}
	};

	/**
	 * Receives the init result from onServiceConnected: SUCCESS after a normal bind, FAIL when the
	 * binder yields no service.
	 */
	public interface SEIMInitCallback {
		enum ErrorCode {
			SUCCESS(0, "init success"), // 成功
			FAIL(1, "init fail"); // 失败

			private String msg;
			private int code;

			private ErrorCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return this.msg;
			}

			/**
			 * Maps a numeric code back by scanning values(). Example: 0 gives SUCCESS, and any
			 * other number, such as 7, falls back to FAIL.
			 */
			public static ErrorCode setValue(int value) {
				for (ErrorCode targetValue : ErrorCode.values()) {
					if (value == targetValue.getValue()) {
						return targetValue;
					}
				}
				return FAIL;
			}
		}

		void response(ErrorCode errorCode);
	}

	/**
	 * 登录状态回执监听
	 */
	public interface SEIMLoginStatusListener {

		/**
		 * Codes are 0 for success and negative numbers for failures; safetyLogin reports UNKNOWN
		 * and USERNAME_PWD_INCORRECT itself.
		 */
		enum ErrorCode {
			SUCCESS(0, "login success"), // 成功
			UNKNOWN(-1, "Unknown error."), // 未知错误
			USERNAME_PWD_INCORRECT(-2, "userName or password incorrect."), // 用户名或密码错误
			TIMEOUT(-3, "Server is timed out."); // 请求超时了

			private String msg;
			private int code;

			private ErrorCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return this.msg;
			}

			/**
			 * Example: -2 gives USERNAME_PWD_INCORRECT, and an unlisted value such as 5 gives
			 * UNKNOWN.
			 */
			public static ErrorCode setValue(int value) {
				for (ErrorCode targetValue : ErrorCode.values()) {
					if (value == targetValue.getValue()) {
						return targetValue;
					}
				}
				return UNKNOWN;
			}
		}

		void response(ErrorCode errorCode);
	}

	/**
	 * 客户端连接状态监听
	 * 
	 */
	public interface SEIMConnectionStatusListener {
		/**
		 * Called by notifyConnectionState for each registered listener.
		 */
		void onChanged(ConnectionStatus status);
	}

	/**
	 * 统一结果回执监听
	 */
	public interface SEIMOperationCallback {
		/**
		 * Interface fields are implicitly public static final, so these codes are constants. Each
		 * value is distinct, with unused gaps such as 10 to 15, and the type tells a shared
		 * callback which operation a result belongs to.
		 */
		public static int TYPE_QUERY_ROSTERLIST = 1;
		public static int TYPE_QUERY_CONTACTLIST = 2;
		public static int TYPE_QUERY_CHAT_MESSAGELIST = 3;
		public static int TYPE_QUERY_SESSION_MESSAGELIST = 4;
		public static int TYPE_QUERY_ALL_UNREAD_MSGCOUNT = 5;
		public static int TYPE_SEND_SUBSCRIBED = 6;
		public static int TYPE_SEND_UNSUBSCRIBED = 7;
		public static int TYPE_QUERY_MESSAGE_BY_TYPE = 8;
		public static int TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD = 9;
		public static int TYPE_QUERY_JOINED_ROOMS_LIST = 16;
		public static int TYPE_QUERY_MESSAGE_BY_KEYWORD = 17;
		public static int TYPE_QUERY_MESSAGE_LIST = 18;
		public static int TYPE_SEND_COMMAND_MESSAGE = 19;
		public static int TYPE_QUERY_DISCUSSION_LIST = 20;
		public static int TYPE_QUERY_DISCUSSION_BY_ROOMID = 21;
		public static int TYPE_QUERY_MESSAGE_BY_ID = 22;
		public static int TYPE_CREATE_DISCUSSION = 23;
		public static int TYPE_JOIN_DISCUSSION = 24;
		public static int TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID = 25;
		public static int TYPE_GET_MODERATORS = 32;
		public static int TYPE_GET_PARTICIPANTS = 33;
		public static int TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID = 34;
		public static int TYPE_SAVE_DISCUSSION_MEMBERS = 35;
		public static int TYPE_DESTROY_DISCUSSION = 36;
		public static int TYPE_CHANGE_NICKNAME = 37;
		public static int TYPE_INVITE_JOIN_DISCUSSION = 38;
		public static int TYPE_KICK_PARTICIPANT = 39;
		public static int TYPE_SYNC_VCARD = 40;
		public static int TYPE_SAVE_VCARD = 41;
		public static int TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE = 49;
		public static int TYPE_IS_FRIENDS = 50;
		public static int TYPE_REMOVE_ROSTER_ITEM = 51;
		public static int TYPE_SEND_SUBSCRIBE = 52;
		public static int TYPE_MODIFY_DISCUSSION_CONFIGRATION = 53;
		public static int TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED = 54;
		public static int TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID = 55;
		public static int TYPE_RENAME_ROSTER_ITEM = 56;
		public static int TYPE_QUERY_ROSTER_ITEM_NAME = 57;
		public static int TYPE_QUERY_UNREAD_MESSAGE = 65;
		public static int TYPE_QUERY_UNREAD_MESSAGE_BY_LOADSIZE = 66;
		public static int TYPE_QUERY_UNREAD_MESSAGE_BY_LIMITED = 67;
		public static int TYPE_CHANGE_ROOM_AVATAR = 64;
		public static int TYPE_ACCOUNT_REGISTER = 48;

		/**
		 * What result holds depends on type and outcome: in this class it is a SEIMResponse for
		 * registration, false or an empty string for some failures, null for most others, and -1
		 * from saveDiscussionMembers when no service is bound.
		 */
		void response(int type, Object result);
	}

	/**
	 * Receives roster sync outcomes; syncRosterInfo sends FAIL itself when no service is bound.
	 */
	public interface SEIMSyncRosterCallback {
		enum ErrorCode {
			SUCCESS(0, "roster sync success"), // 成功
			FAIL(1, "roster sync fail."), // 失败
			TIMEOUT(-1, "roster sync timed out."); // 同步超时了

			private String msg;
			private int code;

			private ErrorCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return this.msg;
			}

			/**
			 * Example: -1 gives TIMEOUT, and an unlisted value such as 3 falls back to FAIL.
			 */
			public static ErrorCode setValue(int value) {
				for (ErrorCode targetValue : ErrorCode.values()) {
					if (value == targetValue.getValue()) {
						return targetValue;
					}
				}
				return FAIL;
			}
		}

		void response(ErrorCode errorCode);
	}

	/**
	 * 好友变化及在线状态改变监听
	 */
	public interface SEIMRosterListener {

		/**
		 * Kind of roster change passed to onChanged together with the affected jids.
		 */
		enum ActionCode {
			ADD(0, "add"), // 好友添加
			DELETE(1, "delete"), // 好友删除
			UPDATE(2, "update"); // 好友更新

			private String msg;
			private int code;

			private ActionCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return this.msg;
			}

			/**
			 * An unlisted value falls back to UPDATE rather than to a failure code.
			 */
			public static ActionCode setValue(int value) {
				for (ActionCode targetValue : ActionCode.values()) {
					if (value == targetValue.getValue()) {
						return targetValue;
					}
				}
				return UPDATE;
			}
		}

		/**
		 * Carries no arguments, so a listener must read presence again itself.
		 */
		void presenceChanged();

		void onChanged(ActionCode actionCode, Collection<String> userJids);
	}

	/**
	 * 聊天状态监听
	 */
	public interface SEIMChatStateListener {
		/**
		 * Called by notifyChatState with the sender jid, the target jid and the new state.
		 */
		void stateChanged(String fromJid, String toJid, SEIMChatState chatState);
	}

	/**
	 * 监听消息
	 */
	public interface SEIMMessageListener {

		/**
		 * Message kind codes for MessageResponse.messageType. The chat type codes below reuse 1
		 * and 2 for a separate field, so the two sets must not be compared with each other.
		 */
		static int TYPE_MESSAGE_CHAT = 1;
		static int TYPE_MESSAGE_AV = 2;
		static int TYPE_MESSAGE_FILETRANSFER = 3;
		static int TYPE_MESSAGE_PUSH = 4;

		static int TYPE_CHAT_FRIENDS = 1;
		/**
		 * setMessageSendStatusByMsgId and setMessageFileLocalPath compare chatType against this
		 * value to pick the discussion manager.
		 */
		static int TYPE_CHAT_DISCUSSION = 2;

		void messageNotify(MessageResponse messageResponse);

		/**
		 * Bundles one message event: object carries the payload, and chatType and messageType hold
		 * the codes above.
		 */
		public static class MessageResponse {

			public int chatType;

			public int messageType;

			public Object object;

			/**
			 * chatType stays 0 here, which matches neither TYPE_CHAT_FRIENDS nor
			 * TYPE_CHAT_DISCUSSION.
			 */
			public MessageResponse(int messageType, Object object) {
				this.messageType = messageType;
				this.object = object;
			}

			public MessageResponse(int chatType, int messageType, Object object) {
				this.chatType = chatType;
				this.messageType = messageType;
				this.object = object;
			}

		}
	}

	/**
	 * 监听群消息，群事件响应
	 */
	public interface SEIMDiscussionListener {
		/**
		 * Event codes 1 to 7 passed as the type argument of response.
		 */
		public static final int TYPE_DICSUSSION_INVITE = 1;
		public static final int TYPE_DICSUSSION_DECLINE = 2;
		public static final int TYPE_DICSUSSION_DESTROY = 3;
		public static final int TYPE_MEMBER_JOIN = 4;
		public static final int TYPE_MEMBER_LEAVE = 5;
		public static final int TYPE_DICSUSSION_CONFIGRATION_CHANGE = 6;
		public static final int TYPE_DICSUSSION_TIPS = 7;

		/**
		 * What obj holds depends on the event type.
		 */
		void response(int type, Object obj);
	}

	/**
	 * 监听订阅相关消息
	 */
	public interface SEIMSubscriptionListener {
		/**
		 * 相关订阅消息通知
		 * 
		 * @param message
		 */
		void response(SEIMMessage message);
	}
	
}
