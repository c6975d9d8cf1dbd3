/*
 * Acknowledges a batch position upload, then processes it in the same call, choosing the path by
 * the batch type. Type 0 is treated as ordinary GPS data: each PositionBasicInfo is wrapped in a
 * DtuReportPosition that carries the batch header. Any other type is treated as a blind-area
 * resend and logged between start and end markers.
 */
package com.torvodor.dtu.handler;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuReportPosition;
import com.torvodor.dtu.message.DtuUploadPositionBatch;
import com.torvodor.dtu.message.component.PositionBasicInfo;
import com.torvodor.dtu.util.SeqIDUtil;

import java.util.Date;

import org.apache.mina.core.session.IoSession;

public class DtuUploadPositionBatchHandler implements DtuMessageHandler {
    public static String LOG_TAG = DtuUploadPositionBatchHandler.class.getSimpleName();

    @Override
    public void handle(IoSession session, DtuMessage message) {
        DtuUploadPositionBatch m = (DtuUploadPositionBatch) message;
        //答应dtu
        DtuCommonServerResp resp = new DtuCommonServerResp();
        resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
        resp.getHeader().setSeqID(SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
        resp.setSeqID(m.getHeader().getSeqID());
        resp.setMessageID(m.getHeader().getMessageID());
        resp.setResult((short) 0);
        // Unlike the transparent-data handler, the processing below runs within this same call,
        // right after this write.
        session.write(resp);

        handle(new Date(), message);
    }

    public void handle(Date recvTime, DtuMessage message) {
        DtuUploadPositionBatch batchPos = (DtuUploadPositionBatch) message;

        short gpsTyppe = batchPos.getType();
        // Only a type of exactly 0 takes the ordinary path; every other value, for example 1, goes
        // to the blind-area resend path.
        if (gpsTyppe == 0) {
            recordGpsPosition(batchPos);
        } else {
            recordGpsPosition2(batchPos);
        }

    }

    /**
     * 处理普通数据gps数据
     */
    private void recordGpsPosition(DtuUploadPositionBatch batchPos) {

        for (PositionBasicInfo gpsData : batchPos.getBasicInfos()) {
            DtuReportPosition pos = new DtuReportPosition();
            // Each single report is given the batch's one header object, since the batch carries a
            // single header for all its entries.
            pos.setHeader(batchPos.getHeader());
            pos.setBasicInfo(gpsData);
        }
    }

    /**
     * 历史盲区报数据
     */
    private void recordGpsPosition2(DtuUploadPositionBatch batchPos) {
        LogUtils.d(LOG_TAG, "---------盲区补报开始--------" + batchPos.toString());
        for (PositionBasicInfo basicInfo : batchPos.getBasicInfos()) {
        }
        LogUtils.d(LOG_TAG, "---------盲区补报结束--------");
    }
}
