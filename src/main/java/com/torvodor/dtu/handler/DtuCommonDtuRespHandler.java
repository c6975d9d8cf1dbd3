/*
 * Receives a device's common response. The cast means any other message type fails with
 * ClassCastException.
 */
package com.torvodor.dtu.handler;

import com.torvodor.dtu.message.DtuCommonDtuResp;
import com.torvodor.dtu.message.DtuMessage;

import org.apache.mina.core.session.IoSession;

/**
 * 车机设备通用应答信息处理
 */
public class DtuCommonDtuRespHandler implements DtuMessageHandler {

	@Override
	public void handle(IoSession session, DtuMessage message) {
		DtuCommonDtuResp resp = (DtuCommonDtuResp) message;
	}
}
