/*
 * Turns a device's password-change reply into a success or error notice for ObdStatusRemind,
 * passing along the sequence ID of the request it answers. Every message is logged first, and a
 * message of any other type is ignored after logging.
 */
package com.torvodor.dtu.handler;

import android.util.Log;

import com.prisavel.app.car.obd.ObdStatusRemind;
import com.torvodor.dtu.message.DtuChangePassWordResp;
import com.torvodor.dtu.message.DtuMessage;

import org.apache.mina.core.session.IoSession;

public class DtuChangePassWordRespHandler implements DtuMessageHandler {
	
	private static final String TAG = DtuChangePassWordRespHandler.class.getSimpleName();

	@Override
	public void handle(IoSession session, DtuMessage message) {
		Log.d(TAG, "changePassWordResp: " + message.toString());
		if(message instanceof DtuChangePassWordResp){
			int seqId = ((DtuChangePassWordResp) message).getRequestSeqID();
			byte result = ((DtuChangePassWordResp) message).getResult();
			// Only 0 counts as success; every other value is reported as error.
			if(result == 0) {//成功
				ObdStatusRemind.getInstance().remindChangePassWordResult("success", seqId);
			}else  {//失败（结果值不为0,默认也是失败）
				ObdStatusRemind.getInstance().remindChangePassWordResult("error", seqId);
			}
		}
	}

}
