/*
 * Acknowledges a position report with result 0 in a common server response that echoes its
 * sequence ID and message ID. It then passes the report, together with the time it was received,
 * to an overridable hook.
 */
package com.torvodor.dtu.handler;

import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuReportPosition;
import com.torvodor.dtu.util.SeqIDUtil;

import java.util.Date;

import org.apache.mina.core.session.IoSession;

/**
 * 上报定位数据处理
 */
public class DtuReportPositionHandler implements DtuMessageHandler {

	@Override
	public void handle(IoSession session, DtuMessage message) {
		DtuReportPosition m = (DtuReportPosition) message;

		// 返回通用应答
		DtuCommonServerResp resp = new DtuCommonServerResp();
		resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
		resp.getHeader().setSeqID(
				SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
		resp.setSeqID(m.getHeader().getSeqID());
		resp.setMessageID(m.getHeader().getMessageID());
		resp.setResult((short) 0);
		session.write(resp);

		// The timestamp is taken after the reply has been written.
		Date recvTime = new Date();
		// 实现定位处理逻辑接口
		this.handle(recvTime, message);
	}

	/**
	 * 上报位置信息处理逻辑，可由子类重写该方法
	 * 
	 * @param message
	 */
	public void handle(Date recvTime, DtuMessage message) {
		// Subclasses override this method. The cast fails with ClassCastException for any other
		// message type.
		DtuReportPosition p = (DtuReportPosition) message;

	}
}
