/*
 * Answers a deregistration message with result 0 in a common server response that echoes the
 * request's sequence ID and message ID. Only the reply is sent; the session and DtuData are left
 * unchanged.
 */
package com.torvodor.dtu.handler;

import com.torvodor.dtu.message.DtuCancel;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.util.SeqIDUtil;

import org.apache.mina.core.session.IoSession;

/**
 * 注销DTU数据处理
 */
public class DtuCancelHandler implements DtuMessageHandler {

	@Override
	public void handle(IoSession session, DtuMessage message) {
		DtuCancel m = (DtuCancel) message;

		// 返回通用应答
		DtuCommonServerResp resp = new DtuCommonServerResp();
		resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
		resp.getHeader().setSeqID(
				SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
		resp.setSeqID(m.getHeader().getSeqID());
		resp.setMessageID(m.getHeader().getMessageID());
		resp.setResult((short) 0);
		session.write(resp);
	}
}
