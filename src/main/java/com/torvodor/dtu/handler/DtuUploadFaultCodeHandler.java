/*
 * Acknowledges a fault-code upload with a result-0 response that echoes the terminal's sequence
 * and message ID, then processes it in the same call. The second handle passes the whole message
 * to the DTU callback listener's saveFaultCode and logs each fault entry's number, type and unit.
 */
package com.torvodor.dtu.handler;

import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuUploadFaultCode;
import com.torvodor.dtu.message.component.FaultData;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.SeqIDUtil;

import org.apache.mina.core.session.IoSession;

public class DtuUploadFaultCodeHandler implements DtuMessageHandler {
    public static String LOG_TAG = DtuUploadFaultCodeHandler.class.getSimpleName();

    @Override
    public void handle(IoSession session, DtuMessage message) {
        DtuUploadFaultCode m = (DtuUploadFaultCode) message;
        LogUtils.d(LOG_TAG, "收到的故障码数据==================================\r\n" + m.toString());

        //答应dtu
        DtuCommonServerResp resp = new DtuCommonServerResp();
        resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
        resp.getHeader().setSeqID(SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
        resp.setSeqID(m.getHeader().getSeqID());
        resp.setMessageID(m.getHeader().getMessageID());
        resp.setResult((short) 0);
        session.write(resp);

        //处理故障码
        handle(session, m);

    }

    public void handle(IoSession session, DtuUploadFaultCode message) {
        LogUtils.d(LOG_TAG, "upload time: " + message.getUploadTime());
        //把故障解析的东西保存起来
        ObdServiceDataRemind.getInstance().getDtuCallbackListener().saveFaultCode(message);
        // A message with no fault list is still saved above; only the per-entry logging is
        // skipped.
        if (message.getFaultData() != null) {
            for (FaultData data : message.getFaultData()) {
                // The three unit bytes are padded to four with a leading zero byte so that
                // ByteBuffer.toInt reads them as one int. Each entry's unit array must hold at
                // least three bytes.
                byte[] unit = {0x00, data.getFaultUnit()[0],
                        data.getFaultUnit()[1], data.getFaultUnit()[2]
                };
                LogUtils.d(LOG_TAG, "fault num: " + data.getFaultNum() +
                        ", type: " + data.getFaultType() + ", unit: " + ByteBuffer.toInt(unit));
            }
        }
    }
}
