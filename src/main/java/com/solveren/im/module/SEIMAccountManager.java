/*
 * Registers a new XMPP account through Smack's in-band registration and reports an SEIMResponse to
 * a callback with code 48. register checks the service's connection first, then runs account
 * creation on a worker thread. The worker hands its result to a Handler, so the callback runs on
 * the Looper thread that built this manager. One instance is kept in a static field until release
 * clears it.
 */
package com.solveren.im.module;

import android.os.Handler;
import android.os.Message;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.service.SEIMService;

import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * 账号管理类
 */
public class SEIMAccountManager {

	/**
	 * Set on the first getInstance call and returned afterwards, even when a later call passes a
	 * different service.
	 */
	private static SEIMAccountManager accountManager;

	private SEIMService seIMService;
	/**
	 * The handler reads this field only when message 48 arrives, so a newer register call replaces
	 * the callback that an earlier pending result reports to.
	 */
	private SEIMSdk.SEIMOperationCallback registerCallBack;
	/**
	 * 在主线程回调注册结果的handler
	 */
	private Handler accountManagerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 48:
				if (registerCallBack != null) {
					registerCallBack.response(48,msg.obj);
				}
				break;
			}
		};
	};
	private SEIMAccountManager(SEIMService seIMService) {
		this.seIMService = seIMService;
	};

	/**
	 * 直接获取对象
	 */
	public synchronized static SEIMAccountManager getInstance(SEIMService seIMService) {
		if (accountManager == null) {
			accountManager = new SEIMAccountManager(seIMService);
		}
		return accountManager;
	}

	public static synchronized void release() {
		accountManager = null;
	}

	public void register(final String userId, final String pwd,final Map<String, String> attributes,final SEIMSdk.SEIMOperationCallback callBack) {
		registerCallBack = callBack;
		// Fails at once, on the calling thread, when there is no connection or it is not
		// connected; no thread is started then. (In-band registration runs before login.)
		if (seIMService.getXmppConnection() == null|| !seIMService.getXmppConnection().isConnected()) {
			if (callBack != null) {
				SEIMResponse response = new SEIMResponse();
				response.resultCode = 1;
				response.message = "not connected";
				callBack.response(48,response);
			}
			return;
		}
		// Creation blocks on a server round trip, so it runs off the calling thread; success and
		// each caught exception type all end in one message to the handler.
		Thread registerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = accountManagerHandler.obtainMessage();
				msg.what = 48;
				SEIMResponse response = new SEIMResponse();
				try {
					AccountManager accountManager = AccountManager.getInstance(seIMService.getXmppConnection());
					if (accountManager.supportsAccountCreation()) {
						// A non-empty attribute map goes with the request; a null or empty map
						// uses the two-argument form.
						if(attributes!=null && attributes.size() > 0){
							accountManager.createAccount(userId, pwd,attributes);
						}else{
							accountManager.createAccount(userId, pwd);
						}
						// resultCode 0 means the account was created; 1 means failure, with the
						// reason in message.
						response.resultCode = 0;
					} else {
						response.resultCode = 1;
						response.message = "service not support create account";
					}
				} catch (SmackException.NoResponseException e) {
					Log4j.printStackTrace(e);
					response.resultCode = 1;
					response.message = e.getLocalizedMessage();
				} catch (XMPPException.XMPPErrorException e) {
					Log4j.printStackTrace(e);
					response.resultCode = 1;
					response.message = e.getLocalizedMessage();
				} catch (SmackException.NotConnectedException e) {
					Log4j.printStackTrace(e);
					response.resultCode = 1;
					response.message = e.getLocalizedMessage();
				}
				msg.obj = response;
				accountManagerHandler.sendMessage(msg);
			}
		});
		registerThread.start();
	}

	@Override
	protected void finalize() throws Throwable {
		Log4j.debug("--- " + SEIMAccountManager.class.getSimpleName() + " has been collected by GC");
		super.finalize();
	}
}
