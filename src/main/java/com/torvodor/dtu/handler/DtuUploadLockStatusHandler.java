/*
 * Logs each incoming lock-status message and, when it really is a DtuUploadLockStatus, forwards it
 * to ObdStatusRemind; no response is written to the terminal.
 */
package com.torvodor.dtu.handler;

import android.util.Log;

import com.prisavel.app.car.obd.ObdStatusRemind;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuUploadLockStatus;

import org.apache.mina.core.session.IoSession;

/**
 * 上传锁状态
 */
public class DtuUploadLockStatusHandler implements DtuMessageHandler {

    private static final String TAG = DtuUploadLockStatusHandler.class.getSimpleName();

    @Override
    public void handle(IoSession session, DtuMessage message) {
        Log.d(TAG, "lockStatusMessage：" + message.toString());
        // A message of any other type is logged and dropped without a cast error.
        if (message instanceof DtuUploadLockStatus) {
            ObdStatusRemind.getInstance().remindLockStatus((DtuUploadLockStatus) message);
        }
    }
}
