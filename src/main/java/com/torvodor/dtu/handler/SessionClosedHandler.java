/*
 * On session close, an authenticated session is logged and removed from DtuData; a session that
 * never authenticated passes without any action.
 */
package com.torvodor.dtu.handler;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.DtuData;

import org.apache.mina.core.session.IoSession;

public class SessionClosedHandler {
    public static String LOG_TAG = MessageReceivedHandler.class.getSimpleName();

    public void handle(IoSession session) {
        // session_auth defaults to false, so a session that never authenticated is not removed
        // here.
        if ((Boolean) session.getAttribute("session_auth", false)) {
            LogUtils.i(LOG_TAG, "......终端断开连接，sessionID：" + session.getId() + "......");
            if (DtuData.removeSession(session)) {
                String phoneNum = (String) session.getAttribute("session_phone_num");
            }
        }
    }
}
