/*
 * Process-wide static store for the DTU server code. It maps DTU numbers to live sessions and
 * sessions to public keys, and it holds the server key pair, an encryption flag and a list of
 * SyncLock objects. The locks let one thread wait for a result that another thread delivers: the
 * waiter registers with addLockForWait, and the delivering side finds the lock with removeLock.
 * Before every session map access, a DTU number shorter than 12 characters goes through
 * StringUtil.addZoreBefore to length 12, so the short and padded forms reach the same key.
 */
package com.torvodor.dtu;

import com.torvodor.dtu.lock.LockSelector;
import com.torvodor.dtu.lock.SyncLock;
import com.torvodor.dtu.util.StringUtil;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.mina.core.session.IoSession;

/**
 * dtu数据缓存类，内部使用不对外提供
 * 
 */
public class DtuData {
	/**
	 * The encryption flag and serverKeyPair are read and written without the class lock, unlike
	 * the maps and the lock list.
	 */
	private static boolean encrypted = false;
	private static HashMap<IoSession, PublicKey> dtuKeyPairMap = new HashMap<IoSession, PublicKey>();
	private static HashMap<String, IoSession> dtuSessionMap = new HashMap<String, IoSession>();
	private static ArrayList<SyncLock> lockList = new ArrayList<SyncLock>();
	private static KeyPair serverKeyPair;

	/**
	 * 缓存dtu公钥
	 * 
	 * @param session
	 * @param publicKey
	 */
	public static synchronized void addPublicKey(IoSession session, PublicKey publicKey) {
		dtuKeyPairMap.put(session, publicKey);
	}

	/**
	 * 获取dtu公钥
	 * 
	 * @param session
	 * @return
	 */
	public static synchronized PublicKey getPublicKey(IoSession session) {
		return dtuKeyPairMap.get(session);
	}
	
	/**
	 * <pre>
	 *      设置数据是否加密
	 * @param flag
	 * </pre>
	 */
	public static void enableEncrypted(boolean flag){
		encrypted = flag;
	}
	
	/**
	 * <pre>
	 *      判断数据是否加密
	 * @return
	 * </pre>
	 */
	public static boolean isEncrypted(){
		return encrypted;
	}

	/**
	 * 添加一个线程锁
	 * 
	 * @param lock
	 */
	public static synchronized void addLock(SyncLock lock) {
		lockList.add(lock);
	}

	/**
	 * 添加一个线程锁并阻塞该线程直到lock的unlock被调用或超时
	 * 
	 * @param lock
	 * @param millis
	 *            超时值
	 * @return lock的getResult()
	 */
	public static Object addLockForWait(SyncLock lock, long millis) {
		// Only the list add takes the class lock. The wait holds just the lock's own monitor, so a
		// waiting thread never blocks removeLock callers.
		synchronized (DtuData.class) {
			lockList.add(lock);
		}
		synchronized (lock) {
			try {
				// wait returns on notify, on timeout or spuriously, and wait(0) waits with no
				// limit. The result is read in every case, so after a timeout the caller gets
				// whatever getResult holds then. An interrupt is only printed.
				lock.wait(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return lock.getResult();
	}

	/**
	 * 根据判定条件获取一个锁对象
	 * <br/><b>获取锁后必须调用锁的unlock方法，否则相应的线程会一直阻塞直到程序超时</b>
	 * 
	 * @param selector
	 * @return
	 */
	public static synchronized SyncLock removeLock(LockSelector selector) {
		SyncLock lock;
		Iterator<SyncLock> i = lockList.iterator();

		// Scans in insertion order and removes only the first lock the selector accepts. Returns
		// null when nothing matches, including when the list is empty.
		while (i.hasNext()) {
			lock = i.next();
			if (selector.select(lock)) {
				i.remove();
				return lock;
			}
		}

		return null;
	}

	/**
	 * 获取dtu对应的Session
	 * 
	 * @param dtuNum
	 * @return
	 */
	public static synchronized IoSession getSession(String dtuNum) {
		// Example: an 11-character number is padded to 12 before lookup, while a number of 12 or
		// more characters is used as is. A null dtuNum throws here.
		if (dtuNum.length() < 12) {
			dtuNum = StringUtil.addZoreBefore(dtuNum, 12);
		}
		return dtuSessionMap.get(dtuNum);
	}

	/**
	 * 
	 * @param dtuNum
	 * @param session
	 */
	public static synchronized void saveSession(String dtuNum, IoSession session) {
		if (dtuNum.length() < 12) {
			dtuNum = StringUtil.addZoreBefore(dtuNum, 12);
		}
		// An earlier session under the same number is closed immediately before the new one
		// replaces it, so each number maps to at most one session. Calling getSession here is fine
		// because the class monitor is re-entrant.
		IoSession oldSession = getSession(dtuNum);
		if (oldSession != null) {
			oldSession.close(true);
		}
		System.out.println("saveSession==================" + dtuNum);
		dtuSessionMap.put(dtuNum, session);
	}

	/**
	 * 在dtuSessionMap中删除关闭的session
	 * 
	 * @param closedSession
	 * @return
	 */
	public static synchronized boolean removeSession(IoSession closedSession) {
		// The number comes from the session_dtu_num attribute. The entry is removed only when the
		// stored session has the same id, so closing a session that saveSession already replaced
		// leaves the newer mapping in place.
		String dtuNum = (String) closedSession.getAttribute("session_dtu_num");
		if (dtuNum != null && dtuNum.length() < 12) {
			dtuNum = StringUtil.addZoreBefore(dtuNum, 12);
		}
		IoSession targetSession = dtuSessionMap.get(dtuNum);
		if (targetSession.getId() == closedSession.getId()) {
			dtuSessionMap.remove(dtuNum);
			return true;
		} else {
			return false;
		}
	}

	public static KeyPair getServerKeyPair() {
		return serverKeyPair;
	}

	public static void setServerKeyPair(KeyPair serverKeyPair) {
		DtuData.serverKeyPair = serverKeyPair;
	}
	
	/**
	 * 获取当前正在连接的终端数
	 * @return
	 */
	public static synchronized int getSessionCount(){
		return dtuSessionMap.size();
	}

	/** 获取与DTU连接的socketsession */
	public static HashMap<String, IoSession> getDtuSessionMap() {
		// Returns the live map itself, so callers that read it do so outside the class lock.
		return dtuSessionMap;
	}

	
}
