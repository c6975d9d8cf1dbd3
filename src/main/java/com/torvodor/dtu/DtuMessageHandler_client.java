/*
 * Client-side MINA handler used by DtuClient. It logs session events and routes each received
 * DtuMessageRoot to the handler that MessageIDParam returns for its message ID. Any other object
 * is only logged, including the hex strings the decoder emits for frames it could not parse.
 */
package com.torvodor.dtu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuMessageRoot;
import com.torvodor.dtu.param.MessageIDParam;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class DtuMessageHandler_client extends IoHandlerAdapter {
	public static String LOG_TAG = DtuMessageHandler_client.class.getSimpleName();

	@Override
	public void sessionOpened(IoSession session) {
		LogUtils.i(LOG_TAG, "终端连接成功，sessionID=" + session.getId());
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		LogUtils.i(LOG_TAG, "终端收到消息=" + message.toString());
		if (message instanceof DtuMessageRoot){
			DtuMessageRoot root = (DtuMessageRoot)message;
			int messageID = root.getHeader().getMessageID();
			// MINA passes an exception from the lookup or from handle to exceptionCaught, which
			// only logs it.
			MessageIDParam.getHandlerInstance(messageID).handle(session, root);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) {
		LogUtils.i(LOG_TAG, "发送给平台的消息=" + message.toString());
	}

	@Override
	public void sessionClosed(IoSession session) {
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		LogUtils.i(LOG_TAG, cause.getMessage(), cause);
	}
}
