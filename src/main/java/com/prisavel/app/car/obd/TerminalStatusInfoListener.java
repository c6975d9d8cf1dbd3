/*
 * Receives terminal status uploads relayed by ObdStatusRemind to registered listeners.
 */
package com.prisavel.app.car.obd;

import com.torvodor.dtu.message.DtuUploadTerminalStatusInfo;

public interface TerminalStatusInfoListener {
    void onTerminalStatusInfo(DtuUploadTerminalStatusInfo status);
}
