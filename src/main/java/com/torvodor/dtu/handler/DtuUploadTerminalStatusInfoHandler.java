/*
 * Logs each terminal status message and, if it is a DtuUploadTerminalStatusInfo, hands it to
 * ObdStatusRemind.remindTerminalStatus; nothing is written back to the terminal.
 */
package com.torvodor.dtu.handler;

import android.util.Log;

import com.prisavel.app.car.obd.ObdStatusRemind;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfo;

import org.apache.mina.core.session.IoSession;

/**
 * 上报终端状态信息
 */
public class DtuUploadTerminalStatusInfoHandler implements DtuMessageHandler {

    private static final String TAG = DtuUploadTerminalStatusInfoHandler.class.getSimpleName();

    @Override
    public void handle(IoSession session, DtuMessage message) {
        Log.d(TAG, "收到 终端的定位状态信===========");
        // Messages of any other type stop at the log line.
        if (message instanceof DtuUploadTerminalStatusInfo) {
            ObdStatusRemind.getInstance().remindTerminalStatus((DtuUploadTerminalStatusInfo) message);
        }
    }
}
