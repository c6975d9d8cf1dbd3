/*
 * Acknowledges a transparent-data upload from a DTU terminal, then decodes it off the calling
 * thread. The session-facing handle writes a result-0 response and schedules the Date overload on
 * ApiInvocationTask.asyncApiInvocation. That overload joins the type byte and payload into one hex
 * string and hands it to the DTU callback listener. For types 0xF0 and 0xF2 it then parses one
 * data block against the ECU configs for the device's ECU version and passes the values to
 * SavaOilDriveRemind.
 */
package com.torvodor.dtu.handler;

import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.obd.SavaOilDriveRemind;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.LogUtils;
import com.torvodor.dtu.ecu.EcuDataConfig;
import com.torvodor.dtu.ecu.EcuDataParser;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuUploadData;
import com.torvodor.dtu.message.DtuUploadEcuData;
import com.torvodor.dtu.message.component.DataInfo;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;
import com.torvodor.dtu.util.SeqIDUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

public class DtuUploadDataHandler implements DtuMessageHandler {
    public static String LOG_TAG = DtuUploadDataHandler.class.getSimpleName();

    @Override
    public void handle(IoSession session, final DtuMessage message) {
        DtuUploadData m = (DtuUploadData) message;
        LogUtils.d(LOG_TAG, "收到的0900透传数据==================================\r\n" + m.toString());

        //答应dtu
        DtuCommonServerResp resp = new DtuCommonServerResp();
        resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
        // The reply's own header sequence comes from SeqIDUtil for this terminal number. The body
        // carries the received header's sequence and message ID so the terminal can match the
        // acknowledgement to its upload.
        resp.getHeader().setSeqID(SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
        resp.setSeqID(m.getHeader().getSeqID());
        resp.setMessageID(m.getHeader().getMessageID());
        resp.setResult((short) 0);
        // The acknowledgement is written before any decoding is scheduled, so the terminal gets
        // its reply whatever happens in the async processing below.
        session.write(resp);

        //处理透传数据
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                handle(new Date(), message);
            }
        });
    }

    public void handle(Date recvTime, DtuMessage message) {
        DtuUploadData m = (DtuUploadData) message;
        // Read as unsigned so that a type byte of 0xF0 compares equal to 0xF0 below rather than to
        // a negative byte value.
        short uploadDataType = ByteData.decodeUnsigned(m.getType());
        DtuUploadEcuData ecuModel = new DtuUploadEcuData();
        ByteBuffer buf = new ByteBuffer();
        buf.appendByte(m.getType());
        buf.appendBytes(m.getData());
        String ecuData = ByteData.toHexString(buf.getBuffer());
        LogUtils.d(LOG_TAG, "ECU DATA: " + ecuData);
        // The type byte goes first, then the payload; the line type and data blocks read further
        // down are taken from this model after its body is set.
        ecuModel.setBodyContent(buf);

        ObdServiceDataRemind.getInstance().getDtuCallbackListener().getEcuData(ecuData);

        //一类数据处理0x00F0、0x00F2
        if (0xF0 == uploadDataType || 0xF2 == uploadDataType) {
            //---- 省油驾驶提醒 ----
            String ecuVersion = String.valueOf(ObdServiceDataRemind.getInstance().getDeviceInfo().getEcuVersion());
            String ecuDataType = ecuModel.getLineType() + "";
            DataInfo[] arrEcuInfo = ecuModel.getDataInfo();

            if (arrEcuInfo != null && arrEcuInfo.length > 0) {
                ArrayList<EcuDataConfig> configs = EcuDataParser.getConfigs().get(ecuVersion);
                // Only the last data block's content is parsed into pairs of parameter ID and
                // value, using the ECU data type and version.
                HashMap<String, Double> mResults = EcuDataParser.parseEcuData(arrEcuInfo[arrEcuInfo.length - 1].getContent(), ecuDataType, ecuVersion);
                //根据ecu参数值，判断文案提示
                SavaOilDriveRemind.getInstance().valueChange(configs, mResults);

                LogUtils.d(LOG_TAG, "current version:" + ecuVersion);
                // Logs each parsed value whose key equals a config's paramId, labelled with that
                // config's param_cn.
                for (int i = 0; i < arrEcuInfo.length; i++) {
                    for (Map.Entry<String, Double> entry : mResults.entrySet()) {
                        for (EcuDataConfig config : configs) {
                            if (entry.getKey().equals(config.getParamId())) {
                                LogUtils.d(LOG_TAG, "Name: " + config.getParam_cn() + ", value: " + String.valueOf(entry.getValue()));
                            }
                        }
                    }
                }
            }
        }
    }
}
