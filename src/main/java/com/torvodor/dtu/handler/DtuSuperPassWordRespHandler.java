/*
 * Turns a device's super-password reply into a success or error notice for ObdStatusRemind, based
 * on its unlock field. Every message is logged, and a message of any other type is then ignored.
 */
package com.torvodor.dtu.handler;

import android.util.Log;

import com.prisavel.app.car.obd.ObdStatusRemind;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuSuperPassWordResp;

import org.apache.mina.core.session.IoSession;

/**
 * 车机下数据超级密码设置回复处理
 *
 */
public class DtuSuperPassWordRespHandler implements DtuMessageHandler {
	
	private static final String TAG = DtuSuperPassWordRespHandler.class.getSimpleName();

	@Override
	public void handle(IoSession session, DtuMessage message) {
		Log.d(TAG, "SuperPassWordResp：" + message.toString());
		if(message instanceof DtuSuperPassWordResp){
			DtuSuperPassWordResp resp = (DtuSuperPassWordResp) message;
			// Only 0 counts as success; every other value is reported as error.
			if(resp.getUnlockRequest() == 0){//成功
				ObdStatusRemind.getInstance().remindPassWordResult("success");
			}else  {//失败（结果值不为0,默认也是失败）
				ObdStatusRemind.getInstance().remindPassWordResult("error");
			}
		}
	}

}
