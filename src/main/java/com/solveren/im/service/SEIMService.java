/*
 * Runs the SDK's one XMPP session inside an Android service. onCreate registers the stanza parsers
 * and creates the managers on the main thread. login, loginAnonymously and onStartCommand queue
 * doLogin on the worker, which builds the connection through connection() on first use, clears the
 * per-session caches, logs in and saves the account in the SDK properties that a restart reads
 * back. Smack events go through connectionListener to notifyConnectionState, and login results go
 * to the caller's listener, both posted to the main thread. mXMPPConnection is the shared state;
 * it is rebuilt after a refused login and cleared on destroy.
 */
package com.solveren.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMLoginStatusListener;
import com.solveren.im.SEIMSdkConfig;
import com.solveren.im.cache.memory.PresenceMemoryCache;
import com.solveren.im.cache.memory.RosterMemoryCache;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.UserGroupMapCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.enumm.ConnectionStatus;
import com.solveren.im.module.SEIMAccountManager;
import com.solveren.im.module.SEIMChatManager;
import com.solveren.im.module.SEIMDiscussionManager;
import com.solveren.im.module.SEIMDiscussionMembersManager;
import com.solveren.im.module.SEIMMessageManager;
import com.solveren.im.module.SEIMRosterManager;
import com.solveren.im.module.extension.AVMessageExtension;
import com.solveren.im.module.extension.CommandMessageExtension;
import com.solveren.im.module.extension.CustomMessageExtension;
import com.solveren.im.module.extension.FileTransferExtension;
import com.solveren.im.module.extension.HeadlineTypeExtension;
import com.solveren.im.module.extension.HeadlineTypeProvider;
import com.solveren.im.module.extension.LinkMessageExtension;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.module.extension.MucMgrInfoExt;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.module.extension.UserInfoExt;
import com.solveren.im.utils.SEIMSdkHelper;
import com.solveren.im.utils.XmppUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * The SDK's Android service. SEIMSdk starts it (action "ui") and binds it; the receivers start it on
 * boot and on network changes. It owns the XMPP connection to the server the SDK config names
 * (serverIp:serverPort, XMPP domain serverHostName, resource identity): it connects when started, logs
 * in, reconnects (Smack's ReconnectionManager; and with the stored account when started again while
 * not logged out), and hands the stanzas to the managers, which listen on this connection. Network
 * work runs on one worker thread; login results and connection states are reported on the main
 * thread.
 */
public class SEIMService extends Service {

	/**
	 * Returned to every bind; it hands out this service instance directly, so it serves only
	 * clients in the same process.
	 */
	private final SEIMBinder mBinder = new SEIMBinder();

	/**
	 * One thread runs all connect, login and disconnect work, so two logins queued back to back
	 * run one after the other in submission order instead of racing on the same connection.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Smack calls its listeners on its own threads and doLogin runs on the worker, so results for
	 * the SDK are posted through this handler to reach their listeners on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Null until connection() first runs, and set back to null after a refused login and in
	 * onDestroy; it is read from the main thread and written from the worker.
	 */
	private XMPPTCPConnection mXMPPConnection;

	public class SEIMBinder extends Binder {
		public SEIMService getService() {
			return SEIMService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log4j.debug("---SEIMService onCreate---");
		// Parsers go into Smack's process-wide ProviderManager, keyed by element name and
		// namespace, before any connection exists, so the first stanzas received already have
		// their extensions decoded; a later registration for the same pair replaces this one.
		ProviderManager.addExtensionProvider(HeadlineTypeExtension.ELEMENTNAME, HeadlineTypeExtension.NAMESPACE, new HeadlineTypeProvider());
		ProviderManager.addExtensionProvider(LocationMessageExtension.ELEMENTNAME, LocationMessageExtension.NAMESPACE, new LocationMessageExtension.Provider());
		ProviderManager.addExtensionProvider(LinkMessageExtension.ELEMENTNAME, LinkMessageExtension.NAMESPACE, new LinkMessageExtension.Provider());
		ProviderManager.addExtensionProvider(CommandMessageExtension.ELEMENTNAME, CommandMessageExtension.NAMESPACE, new CommandMessageExtension.Provider());
		ProviderManager.addExtensionProvider(CustomMessageExtension.ELEMENTNAME, CustomMessageExtension.NAMESPACE, new CustomMessageExtension.Provider());
		ProviderManager.addExtensionProvider(UserInfoExt.ELEMENTNAME, UserInfoExt.NAMESPACE, new UserInfoExt.Provider());
		ProviderManager.addExtensionProvider(MucMgrInfoExt.ELEMENTNAME, MucMgrInfoExt.NAMESPACE, new MucMgrInfoExt.Provider());
		ProviderManager.addExtensionProvider(AVMessageExtension.ELEMENTNAME, AVMessageExtension.NAMESPACE, new AVMessageExtension.Provider());
		ProviderManager.addExtensionProvider(FileTransferExtension.ELEMENTNAME, FileTransferExtension.NAMESPACE, new FileTransferExtension.Provider());
		ProviderManager.addExtensionProvider(MessageExtraExtension.ELEMENTNAME, MessageExtraExtension.NAMESPACE, new MessageExtraExtension.Provider());
		ProviderManager.addExtensionProvider(PresenceExtension.ELEMENTNAME, PresenceExtension.NAMESPACE, new PresenceExtension.Provider());
		createManagers();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Connects; while an account is logged in (SEIMSdk not logged out) and the connection is not
	 * authenticated, logs in again with the stored account.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the service after START_STICKY, so the
		// action is read guardedly.
		Log4j.debug("---SEIMService onStartCommand action=" + (intent != null ? intent.getAction() : null));
		final SEIMSdk sdk = SEIMSdk.getInstance();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A session that was logged in and not logged out is restored with the stored
				// name, password and anonymous flag; otherwise the service only connects, with no
				// login and no callback.
				if (sdk != null && !sdk.isLogout() && !isAuthenticated()) {
					doLogin(sdk.getProperty(SEIMSdk.ACCOUNT_LOGIN_USERNAME), sdk.getProperty(SEIMSdk.ACCOUNT_LOGIN_PWD),
							sdk.isLoginAnonymous(), null);
				} else {
					try {
						XMPPTCPConnection connection = connection();
						// An already connected connection is left as it is, so repeated starts
						// from the receivers do not open a second stream.
						if (!connection.isConnected()) {
							connection.connect();
						}
					} catch (Exception e) {
						// Connect failures are only logged; the next start command is what tries
						// again.
						Log4j.debug("---SEIMService connect fail error.msg=" + e.getLocalizedMessage());
					}
				}
			}
		});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log4j.debug("---SEIMService onDestroy---");
		// Interrupts the running task and drops queued ones, so a login still waiting in the queue
		// never reports to its listener.
		worker.shutdownNow();
		SEIMChatManager.getInstance(this).release();
		SEIMRosterManager.getInstance(this).release();
		SEIMDiscussionManager.release();
		SEIMMessageManager.release();
		SEIMAccountManager.release();
		SEIMDiscussionMembersManager.release();
		// The field is cleared first, so getXmppConnection and isConnected report no connection at
		// once. The disconnect writes the closing stream over the network, so it runs on its own
		// thread: the main thread must not do network I/O, and the worker has just been shut down.
		final XMPPTCPConnection connection = mXMPPConnection;
		mXMPPConnection = null;
		if (connection != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					connection.disconnect();
				}
			}).start();
		}
		super.onDestroy();
	}

	public XMPPTCPConnection getXmppConnection() {
		return mXMPPConnection;
	}

	public boolean isConnected() {
		return mXMPPConnection != null && mXMPPConnection.isConnected();
	}

	public boolean isAuthenticated() {
		return mXMPPConnection != null && mXMPPConnection.isAuthenticated();
	}

	/**
	 * Returns at once; the result arrives later on the main thread through loginCallBack, whose
	 * error code tells apart success, wrong credentials, timeout and any other failure.
	 */
	public void login(final String userId, final String pwd, final SEIMLoginStatusListener loginCallBack) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				doLogin(userId, pwd, false, loginCallBack);
			}
		});
	}

	public void loginAnonymously(final SEIMLoginStatusListener loginCallBack) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				doLogin("", "", true, loginCallBack);
			}
		});
	}

	/**
	 * 脱机：发送离线状态并断开连接，登录状态保留（再次启动服务时重新登录）
	 */
	public boolean offline() {
		// A local copy, so the queued task disconnects the connection seen here even if the field
		// is reset before it runs.
		final XMPPTCPConnection connection = mXMPPConnection;
		if (connection == null || !connection.isConnected()) {
			return false;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					connection.disconnect(new Presence(Presence.Type.unavailable));
				} catch (SmackException.NotConnectedException e) {
					Log4j.printStackTrace(e);
				}
			}
		});
		// True means the disconnect was queued, not that it has finished; false means there was no
		// connected connection.
		return true;
	}

	/**
	 * The server hands over the messages stored while offline once the available presence is sent.
	 */
	public void fetchOfflineMessage() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (isAuthenticated()) {
					SEIMRosterManager.getInstance(SEIMService.this).setStatusFromConfig();
				}
			}
		});
	}

	/**
	 * The managers post their results through Handlers of the thread that creates them, so they are
	 * created once, on the main thread, when the service is created; a login may come from a worker
	 * thread. onDestroy releases them.
	 */
	private void createManagers() {
		SEIMChatManager.getInstance(this);
		SEIMRosterManager.getInstance(this);
		SEIMMessageManager.getInstance(this);
		SEIMDiscussionManager.getInstance(this);
		SEIMDiscussionMembersManager.getInstance(this);
	}

	/**
	 * The connection, built on first use from the SDK config; the managers register their listeners
	 * on it before it connects, so nothing the server sends at login is missed.
	 */
	private synchronized XMPPTCPConnection connection() {
		// Synchronized so the connection is built once and its listeners are registered once,
		// whichever caller asks first.
		if (mXMPPConnection == null) {
			SEIMSdkConfig config = SEIMSdk.getConfigInstance();
			SmackConfiguration.DEBUG = config.isAsmackDebug();
			// The SDK's security mode is converted by constant name, so its names must match
			// Smack's SecurityMode constants or valueOf throws IllegalArgumentException; the same
			// holds for the subscription mode below.
			XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
					.setHost(config.getServerIp())
					.setPort(config.getServerPort())
					.setServiceName(config.getServerHostName())
					.setResource(config.getIdentity())
					.setSecurityMode(ConnectionConfiguration.SecurityMode.valueOf(config.getSecurityMode().name()))
					// the available presence is sent after login (SEIMRosterManager.setStatusFromConfig)
					.setSendPresence(false);
			// The default subscription mode is process-wide and applies to rosters created after
			// it is set, so it is set before this connection and its roster exist.
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.valueOf(config.getSubscriptionMode().name()));
			XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
			// With stream management on, a reconnect may resume the stream, which authenticated()
			// then receives as resumed.
			connection.setUseStreamManagement(config.isUseStreamManagement());
			connection.addConnectionListener(connectionListener);
			// Smack reconnects automatically only after the stream closes on an error, not after
			// disconnect(), so offline() and the disconnect before a new login stay disconnected.
			ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
			PingManager.getInstanceFor(connection).setPingInterval(config.getPingInterval());
			// in-band registration runs on this connection, which is plain unless TLS is configured
			AccountManager.getInstance(connection).sensitiveOperationOverInsecureConnection(
					config.getSecurityMode() != SEIMSdkConfig.TLSSecurityMode.required);
			// Assigned before the registrations below, so anything reading getXmppConnection
			// during them already sees this connection; these calls run again for a connection
			// rebuilt after a refused login.
			mXMPPConnection = connection;
			SEIMChatManager.getInstance(this).registerSEIMMessageListener();
			SEIMChatManager.getInstance(this).registerMucUserListener(SEIMDiscussionManager.getInstance(this));
			SEIMRosterManager.getInstance(this).registerListener();
			SEIMDiscussionManager.getInstance(this).registerInvitationListener();
		}
		return mXMPPConnection;
	}

	private void doLogin(String userId, String pwd, boolean anonymous, final SEIMLoginStatusListener loginCallBack) {
		SEIMLoginStatusListener.ErrorCode errorCode;
		SEIMSdk sdk = SEIMSdk.getInstance();
		try {
			XMPPTCPConnection connection = connection();
			// a new login replaces the session of the connection
			if (connection.isAuthenticated()) {
				connection.disconnect();
			}
			if (!connection.isConnected()) {
				connection.connect();
			}
			// the caches belong to one session; the roster and presences arrive again after login
			RosterMemoryCache.getInstance().clear();
			PresenceMemoryCache.getInstance().clear();
			UserGroupMapCache.getInstance().clear();
			VCardMemoryCache.getInstance().clear();
			RosterUserInfoMemoryCache.getInstance().clear();
			// the login name is kept as the bare jid: it is the owner and sender jid of the stored messages
			sdk.setProperty(SEIMSdk.ACCOUNT_LOGIN_USERNAME, anonymous ? "" : SEIMSdkHelper.getFullJid(userId));
			if (anonymous) {
				connection.loginAnonymously();
			} else {
				// The server gets the user part of the id and, when the config asks for it, the
				// 32-digit lowercase hex MD5 of the password instead of the password itself.
				connection.login(SEIMSdkHelper.getUserNameByJid(userId), SEIMSdk.getConfigInstance().isEncryptByMD5ForPwd() ? md5(pwd) : pwd);
				// The plain password is stored, and only after login returned without an
				// exception, so a restart passes it through doLogin again, which hashes it exactly
				// as here.
				sdk.setProperty(SEIMSdk.ACCOUNT_LOGIN_PWD, pwd);
			}
			// Clearing the logout flag is what lets onStartCommand log this account in again after
			// a restart.
			sdk.setProperty(SEIMSdk.ACCOUNT_LOGOUT, "false");
			XmppUtil.printlnConnectionInfo(connection);
			errorCode = SEIMLoginStatusListener.ErrorCode.SUCCESS;
		} catch (SASLErrorException e) {
			Log4j.debug("---SEIMService login fail error.msg=" + e.getLocalizedMessage());
			errorCode = SEIMLoginStatusListener.ErrorCode.USERNAME_PWD_INCORRECT;
			// Smack keeps a refused login on its connection: a new connection for the next register or login
			XMPPTCPConnection refused = mXMPPConnection;
			mXMPPConnection = null;
			// The refused connection is dropped without a closing stream, then connection() builds
			// a fresh one with all listeners and connects it. A failure of that connect is only
			// logged and leaves the new connection unconnected.
			refused.instantShutdown();
			try {
				connection().connect();
			} catch (Exception again) {
				Log4j.debug("---SEIMService connect fail error.msg=" + again.getLocalizedMessage());
			}
		} catch (SmackException.NoResponseException e) {
			Log4j.debug("---SEIMService login fail error.msg=" + e.getLocalizedMessage());
			errorCode = SEIMLoginStatusListener.ErrorCode.TIMEOUT;
		} catch (Exception e) {
			Log4j.debug("---SEIMService login fail error.msg=" + e.getLocalizedMessage());
			errorCode = SEIMLoginStatusListener.ErrorCode.UNKNOWN;
		}
		if (loginCallBack != null) {
			final SEIMLoginStatusListener.ErrorCode code = errorCode;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					loginCallBack.response(code);
				}
			});
		}
	}

	/**
	 * Hashes the UTF-8 bytes and prints the 16-byte digest as 32 hex digits: BigInteger(1, …)
	 * reads it as positive and %032x restores leading zeros, so a digest whose first byte is 0x0a
	 * starts with "0a" rather than "a".
	 */
	private static String md5(String value) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private void notifyConnectionState(final ConnectionStatus status) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				SEIMSdk sdk = SEIMSdk.getInstance();
				if (sdk != null) {
					sdk.notifyConnectionState(status);
				}
			}
		});
	}

	/**
	 * Smack calls these methods on its own threads; each one only maps the event to a
	 * ConnectionStatus and posts it.
	 */
	private final ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void connected(XMPPConnection connection) {
			notifyConnectionState(ConnectionStatus.CONNECTED);
		}

		/**
		 * After a login or a reconnection (not a resumed stream) the available presence is sent, upon
		 * which the server also hands over the messages stored while offline.
		 */
		@Override
		public void authenticated(XMPPConnection connection, boolean resumed) {
			// When automatic offline delivery is off, no presence is sent here, and
			// fetchOfflineMessage sends it later when asked.
			if (!resumed && SEIMSdk.getConfigInstance().isAutoReceiverOfflineMessage()) {
				SEIMRosterManager.getInstance(SEIMService.this).setStatusFromConfig();
			}
			notifyConnectionState(ConnectionStatus.AUTHENTICATED);
		}

		@Override
		public void connectionClosed() {
			notifyConnectionState(ConnectionStatus.DISCONNECTED);
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			// a login of the same account with the same resource elsewhere ends this stream with a conflict
			boolean kicked = e instanceof XMPPException.StreamErrorException
					&& ((XMPPException.StreamErrorException) e).getStreamError().getCondition() == StreamError.Condition.conflict;
			// Every other error maps to CONNECTING_CLOSE_ON_ERROR, after which the
			// ReconnectionManager starts its attempts.
			notifyConnectionState(kicked ? ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT : ConnectionStatus.CONNECTING_CLOSE_ON_ERROR);
		}

		@Override
		public void reconnectionSuccessful() {
			notifyConnectionState(ConnectionStatus.RECONNECT_SUCCESS);
		}

		@Override
		public void reconnectingIn(int seconds) {
			notifyConnectionState(ConnectionStatus.RECONNECTING_IN);
		}

		@Override
		public void reconnectionFailed(Exception e) {
			notifyConnectionState(ConnectionStatus.RECONNECTION_FAILED);
		}
	};
}
