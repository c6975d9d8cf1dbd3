/*
 * Checks a device's authentication code and answers with a common server response: result 0 when
 * the code matches, 1 otherwise. On success the session is saved in DtuData under the DTU number
 * and tagged with its auth state, DTU number, phone number and activation time. On failure only
 * the auth flag is set to false.
 */
package com.torvodor.dtu.handler;

import com.torvodor.dtu.DtuData;
import com.torvodor.dtu.message.DtuAuth;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.util.SeqIDUtil;

import java.util.Date;

import org.apache.mina.core.session.IoSession;

/**
 * 鉴权数据处理类
 */
public class DtuAuthHandler implements DtuMessageHandler {

	@Override
	public void handle(IoSession session, DtuMessage message) {
		DtuAuth m = (DtuAuth) message;
		m.getPhoneNum();

		short result = 0;
		// Only an exact match of the fixed code authenticates. A null code fails the check.
		if ("1111".equals(m.getCode())) {
			DtuData.saveSession(m.getHeader().getDtuNum(), session);
			session.setAttribute("session_auth", true);
			session.setAttribute("session_dtu_num", m.getHeader().getDtuNum());
			session.setAttribute("session_phone_num", m.getPhoneNum());
			session.setAttribute("session_active_time", new Date());
		} else {
			session.setAttribute("session_auth", false);
			result = 1;
		}
		// 返回通用应答
		DtuCommonServerResp resp = new DtuCommonServerResp();
		resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
		resp.getHeader().setSeqID(
				SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
		resp.setSeqID(m.getHeader().getSeqID());
		resp.setMessageID(m.getHeader().getMessageID());
		resp.setResult(result);
		session.write(resp);
	}
}
