/*
 * Carries pass-through ECU records under header ID 0x0900. The body is a type byte, a line-type
 * byte and an unsigned-short record count, then for each record a BCD timestamp, an unsigned-short
 * content length and the content bytes. setBodyContent builds one DataInfo per record, and
 * getBodyContent writes them back in the same order. On parsing, the timestamp width depends on
 * type; on writing, it is whatever encodeBCD produces for the stored time.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.message.component.DataInfo;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * 透传数据上传
 */
public class DtuUploadEcuData extends DtuMessageRoot {

    /**
     * 透传消息类型
     */
    private short type;

    /**
     * 透传工况数据类型
     */
    private short lineType;

    private DataInfo[] dataInfo;

    public DtuUploadEcuData() {
        header.setMessageID(0x0900);
    }

    @Override
    public void setBodyContent(ByteBuffer content) {
        type = (short) ByteData.encodeUnsigned((short) content.removeByte());
        lineType = (short) ByteData.encodeUnsigned((short) content.removeByte());
        // With a count of 0, dataInfo is left as it was, null on a fresh object.
        int len = ByteData.decodeUnsigned(content.removeShort());
        if (len > 0) {
            dataInfo = new DataInfo[len];
            for (int i = 0; i < len; i++) {
                DataInfo temp = new DataInfo();
                // Types 0xF0 and 0xF2 carry a 7-byte timestamp and all others 6, so with type 0x01
                // a record holding 5 content bytes spans 6 + 2 + 5 = 13 bytes.
                if(type == (byte) 0xF0 || type == (byte) 0xF2) {
                    temp.setTime(ByteData.decodeBCD(content.removeBytes(7)));
                }else{
                    temp.setTime(ByteData.decodeBCD(content.removeBytes(6)));
                }
                int num = ByteData.decodeUnsigned(content.removeShort());
                // A zero length leaves the record's content null, which getBodyContent writes back
                // as length 0.
                if(num > 0){
                    byte[] data = content.removeBytes(num);
                    temp.setContent(data);
                }
                dataInfo[i] = temp;
            }
        }
    }

    @Override
    protected ByteBuffer getBodyContent() {
        ByteBuffer data = new ByteBuffer();
        data.appendByte(ByteData.encodeUnsigned(type));
        data.appendByte(ByteData.encodeUnsigned(lineType));
        // A null array and an empty array both encode as a zero count with no records.
        if (dataInfo == null || dataInfo.length == 0) {
            data.appendShort((short) 0);
        } else {
            data.appendShort((short) dataInfo.length);
            for (DataInfo info : dataInfo) {
                data.appendBytes(ByteData.encodeBCD(info.getTime()));
                if (info.getContent() != null) {
                    data.appendShort((short) info.getContent().length);
                    data.appendBytes(info.getContent());
                } else {
                    // 无数据时仍需写入长度字段
                    data.appendShort((short) 0);
                }
            }

        }
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader()).append("\n");
        sb.append("#消息体#：");
        sb.append("透传消息类型：").append(type).append("，");
        sb.append("#消息体#：");
        sb.append("透传工况数据类型：").append(lineType).append("，");
        // Only the first record's content is shown; later records are not printed.
        if (dataInfo != null && dataInfo.length > 0) {
            byte[] byteContent = dataInfo[0].getContent();
            sb.append("#消息体#：").append("数据：")
                    .append(ByteData.toHexString(byteContent));
        }
        return sb.toString();
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public DataInfo[] getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(DataInfo[] dataInfo) {
        this.dataInfo = dataInfo;
    }

    public short getLineType() {
        return lineType;
    }

    public void setLineType(short lineType) {
        this.lineType = lineType;
    }
}
