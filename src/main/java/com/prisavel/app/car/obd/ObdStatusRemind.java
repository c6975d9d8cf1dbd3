/*
 * Lazily created singleton that keeps three listener lists, for terminal status, lock status and
 * password results, and relays each event to every listener in the matching list, in registration
 * order. Registering the same listener twice means it receives each event twice, and unregistering
 * removes one occurrence. The remind methods call listeners on the caller's thread, so an
 * exception thrown by one listener stops delivery to the listeners after it.
 */
package com.prisavel.app.car.obd;

import com.torvodor.dtu.message.DtuUploadLockStatus;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfo;

import java.util.LinkedList;
import java.util.List;

public class ObdStatusRemind {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ObdStatusRemind obdStatusRemind;

    /**
     * Insertion order is the order in which listeners are notified.
     */
    private List<TerminalStatusInfoListener> terminalStatusInfoListeners = new LinkedList<TerminalStatusInfoListener>();
    private List<LockStatusInfoListener> lockStatusInfoListenerList = new LinkedList<LockStatusInfoListener>();
    private List<SuperPassWordCallbackListener> spwCallbackListenerList = new LinkedList<SuperPassWordCallbackListener>();

    public static ObdStatusRemind getInstance() {
        if (obdStatusRemind == null) {
            // Only a first creation takes the lock; the second null check stops two threads that
            // both saw null from each creating an instance.
            synchronized (ObdStatusRemind.class) {
                if (obdStatusRemind == null) {
                    obdStatusRemind = new ObdStatusRemind();
                }
            }
        }
        return obdStatusRemind;
    }

    private ObdStatusRemind() {
    }

    /**
     * 注册终端状态
     *
     * @param terminalStatusInfoListener
     */
    public void registeredTerminalStatusListener(TerminalStatusInfoListener terminalStatusInfoListener) {
        terminalStatusInfoListeners.add(terminalStatusInfoListener);
    }

    /**
     * 注册车锁状态
     *
     * @param lockStatusInfoListener
     */
    public void registeredLockStatusListener(LockStatusInfoListener lockStatusInfoListener) {
        lockStatusInfoListenerList.add(lockStatusInfoListener);
    }

    /**
     * 注册发送中控密码的结果
     *
     * @param spwCallbackListener
     */
    public void registeredSuperPassWordCallbackListener(SuperPassWordCallbackListener spwCallbackListener) {
        spwCallbackListenerList.add(spwCallbackListener);
    }

    /**
     * 关闭终端状态获取
     *
     * @param terminalStatusInfoListener
     */
    public void unregisteredTerminalStatusListener(TerminalStatusInfoListener terminalStatusInfoListener) {
        // remove uses equals and deletes only the first match; a listener that was never
        // registered is ignored.
        terminalStatusInfoListeners.remove(terminalStatusInfoListener);
    }

    /**
     * 关闭车锁状态获取通知
     *
     * @param statusInfoListener
     */
    public void unregisteredLockStatusListener(LockStatusInfoListener statusInfoListener) {
        lockStatusInfoListenerList.remove(statusInfoListener);
    }

    /**
     * 关闭中控密码发送结果通知
     *
     * @param spwListener
     */
    public void unregisteredSuperPassWordCallbackListener(SuperPassWordCallbackListener spwListener) {
        spwCallbackListenerList.remove(spwListener);
    }

    /**
     * 通知终端状态信息
     *
     * @param status
     */
    public void remindTerminalStatus(DtuUploadTerminalStatusInfo status) {
        // Listeners must not register or unregister during a callback: the list is iterated
        // directly, so changing it mid-loop throws ConcurrentModificationException.
        for (TerminalStatusInfoListener spwListener : terminalStatusInfoListeners) {
            spwListener.onTerminalStatusInfo(status);
        }
    }

    /**
     * 车锁状态信息
     *
     * @param status
     */
    public void remindLockStatus(DtuUploadLockStatus status) {
        for (LockStatusInfoListener lockStatusinfoListener : lockStatusInfoListenerList) {
            lockStatusinfoListener.onLockStatus(status);
        }
    }

    /**
     * 中控密码发送结果
     *
     * @param result
     */
    public void remindPassWordResult(String result) {
        for (SuperPassWordCallbackListener spwListener : spwCallbackListenerList) {
            spwListener.onPassWordResult(result);
        }
    }

    /**
     * 中控密码修改结果
     *
     * @param result
     * @param sequenceId
     */
    public void remindChangePassWordResult(String result, int sequenceId) {
        // Send and change results go to the same listener list; sequenceId is passed through
        // unchanged.
        for (SuperPassWordCallbackListener spwListener : spwCallbackListenerList) {
            spwListener.onChangePassWordResult(result, sequenceId);
        }
    }
}
