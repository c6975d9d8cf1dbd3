/*
 * Filters objects received on a session by authentication and integrity, then dispatches DTU
 * messages to the handler that MessageIDParam returns for their message ID. Authentication state
 * comes from the session_auth attribute, which this code only reads.
 */
package com.torvodor.dtu.handler;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuMessageRoot;
import com.torvodor.dtu.message.DtuSubpackagePart;
import com.torvodor.dtu.param.MessageIDParam;

import java.util.Date;

import org.apache.mina.core.session.IoSession;

public class MessageReceivedHandler {
    public static String LOG_TAG = MessageReceivedHandler.class.getSimpleName();

    public void handle(IoSession session, Object message) {
        // 判断终端认证
        if (message instanceof DtuMessageRoot) {
            DtuMessageRoot dtuMessage = (DtuMessageRoot) message;
            int messageID = dtuMessage.getHeader().getMessageID();
            // 1.分包片段不在此处理；未认证前仅允许0x0100、0x0102消息
            if (!(dtuMessage instanceof DtuSubpackagePart) && (0x0100 == messageID || 0x0102 == messageID || (Boolean) session.getAttribute("session_auth", false))) {
                // The active time is stamped before the integrity check, so even an admitted
                // message that fails validation keeps the session marked active.
                session.setAttribute("session_active_time", new Date());
                // 校验消息包完整性
                if (!((DtuMessageRoot) message).isValid()) {
                    LogUtils.e(LOG_TAG, "消息包完整性校验失败，消息数据：" + ((DtuMessageRoot) message).getHexString());
                } else {
                    // 2.按消息ID分发给对应处理器
                    MessageIDParam.getHandlerInstance(messageID).handle(session, dtuMessage);
                }
            }
        } else if (message instanceof String) {
            // Strings are only logged; objects of any other type are ignored.
            LogUtils.e(LOG_TAG, "收到定义范围之外的消息:" + message);
        }
    }
}
