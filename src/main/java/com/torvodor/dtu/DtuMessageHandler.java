/*
 * Server-side MINA handler that tracks the connected terminal through DtuServer and hands each
 * decoded message to a new MessageReceivedHandler. Opening a session stamps its activity time,
 * marks it authenticated and sets DtuServer's connected flag. Closing a session clears that flag
 * and notifies SavaOilDriveRemind. The flag is a single boolean, so with several sessions the
 * latest open or close decides it.
 */
package com.torvodor.dtu;

import com.prisavel.app.car.obd.SavaOilDriveRemind;
import com.prisaren.util.LogUtils;
import com.torvodor.dtu.handler.MessageReceivedHandler;

import java.util.Date;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class DtuMessageHandler extends IoHandlerAdapter {
	public static String LOG_TAG = DtuMessageHandler.class.getSimpleName();

	@Override
	public void sessionOpened(IoSession session) {
		session.setAttribute("session_active_time", new Date());
		session.setAttribute("session_auth", true);																			//默认不经过鉴权
		DtuServer.getInstance().setClientConnected(true);
		LogUtils.i(LOG_TAG, "终端连接成功，sessionID：" + session.getId() + "......");
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		LogUtils.i(LOG_TAG, "收到的消息：" + message.toString());
		try {
			// A handler instance is created by reflection for every message. Any failure there or
			// inside handle is printed, and the session stays open.
			MessageReceivedHandler handler = (MessageReceivedHandler) Class.forName("com.torvodor.dtu.handler.MessageReceivedHandler").newInstance();
			handler.handle(session, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) {
		LogUtils.i(LOG_TAG, "已发送的消息：" + message.toString());
	}

	@Override
	public void sessionClosed(IoSession session) {
		LogUtils.i(LOG_TAG, "终端连接关闭，sessionID：" + session.getId() + "......");
		DtuServer.getInstance().setClientConnected(false);
		SavaOilDriveRemind.getInstance().clientClosed();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		LogUtils.i(LOG_TAG, cause.getMessage(), cause);
	}
}
