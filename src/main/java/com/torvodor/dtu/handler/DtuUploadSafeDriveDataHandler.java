/*
 * Acknowledges safe-driving data with a result-0 response that echoes the terminal's sequence and
 * message ID. In the same call it copies the optimal gear and optimal engine speed into a new
 * SafeDriveInfo and passes that to SavaOilDriveRemind.onSafeDriveDataChange.
 */
package com.torvodor.dtu.handler;

import com.prisavel.app.car.obd.SavaOilDriveRemind;
import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuUploadSafeDriveData;
import com.torvodor.dtu.message.component.SafeDriveInfo;
import com.torvodor.dtu.util.SeqIDUtil;

import java.util.Date;

import org.apache.mina.core.session.IoSession;

/**
 * 安全驾驶数据处理
 */
public class DtuUploadSafeDriveDataHandler implements DtuMessageHandler {

    public static String LOG_TAG = DtuUploadSafeDriveDataHandler.class.getSimpleName();

    @Override
    public void handle(IoSession session, DtuMessage message) {
        DtuUploadSafeDriveData m = (DtuUploadSafeDriveData) message;
        LogUtils.d(LOG_TAG, "收到的0x0FA7安全家驾驶数据==================================\r\n" + m.toString());

        //答应dtu
        DtuCommonServerResp resp = new DtuCommonServerResp();
        resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
        resp.getHeader().setSeqID(SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
        resp.setSeqID(m.getHeader().getSeqID());
        resp.setMessageID(m.getHeader().getMessageID());
        resp.setResult((short) 0);
        // Written before processing, so the acknowledgement goes out before the reminder logic
        // runs.
        session.write(resp);

        handle(new Date(), message);

    }

    public void handle(Date recvTime, DtuMessage message) {
        DtuUploadSafeDriveData m = (DtuUploadSafeDriveData) message;
        LogUtils.d(LOG_TAG, "最佳档位" + m.getOptimalGear() + "最佳转速" + m.getOptimalEngineSpeed());
        // A fresh SafeDriveInfo is built for each message, so the reminder receives only these two
        // fields from this upload.
        SafeDriveInfo safeDriveInfo = new SafeDriveInfo();
        safeDriveInfo.setOptimalEngineSpeed(m.getOptimalEngineSpeed());
        safeDriveInfo.setOptimalGear(m.getOptimalGear());
        SavaOilDriveRemind.getInstance().onSafeDriveDataChange(safeDriveInfo);

    }
}
