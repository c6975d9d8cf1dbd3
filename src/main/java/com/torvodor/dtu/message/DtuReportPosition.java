/*
 * Carries a vehicle position report under header ID 0x0200. setBodyContent fills a new
 * PositionBasicInfo from a fixed block (alarm flag, status, latitude, longitude, altitude, speed,
 * direction, 6-byte BCD time), then reads a run of id/length/value extra items until the body is
 * used up. getBodyContent writes the same fields back in that order. basicInfo must be set, by
 * parsing or by setBasicInfo, before getBodyContent or toString runs, because both dereference it.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.message.component.PositionBasicInfo;
import com.torvodor.dtu.message.component.PositionExtraInfo;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

import java.util.ArrayList;

/**
 * 车辆位置信息上报
 * 
 */
public class DtuReportPosition extends DtuMessageRoot {

    private PositionBasicInfo basicInfo;

    public DtuReportPosition() {
        header.setMessageID(0x0200);
    }

    @Override
    public void setBodyContent(ByteBuffer content) {
        // A fresh PositionBasicInfo is created on each parse, so nothing from an earlier body
        // carries over.
        basicInfo = new PositionBasicInfo();
        basicInfo.setAlarmFlag(content.removeInt());
        basicInfo.setStatus(content.removeInt());
        // Latitude and longitude come from ints, and altitude, speed and direction come from
        // shorts, each passed through decodeUnsigned; getBodyContent reverses this with
        // encodeUnsigned.
        basicInfo.setLat(ByteData.decodeUnsigned(content.removeInt()));
        basicInfo.setLng(ByteData.decodeUnsigned(content.removeInt()));
        basicInfo.setAltitude(ByteData.decodeUnsigned(content.removeShort()));
        basicInfo.setVelocity(ByteData.decodeUnsigned(content.removeShort()));
        basicInfo.setDirection(ByteData.decodeUnsigned(content.removeShort()));
        basicInfo.setTime(ByteData.decodeBCD(content.removeBytes(6)));
        // With no bytes after the time, setExtraInfos is not called.
        if (content.length() > 0) {
        	ArrayList<PositionExtraInfo> arrList = new ArrayList<PositionExtraInfo>();
            // Each extra item is one id byte, one unsigned length byte and that many value bytes.
            // For example, 01 04 followed by four bytes gives id 1 with a 4-byte value, and the
            // loop repeats until no bytes remain.
            while (content.length() > 0) {
                PositionExtraInfo temp = new PositionExtraInfo();
                temp.setId(ByteData.decodeUnsigned(content.removeByte()));
                short len = ByteData
                        .decodeUnsigned(content.removeByte());
                // Prints each item's id and length to standard output as it is parsed.
                System.out.println(temp.getId() + ",len = " + len);
                temp.setValue(content.removeBytes(len));
                arrList.add(temp);
            }
            // Copies the list into an array in arrival order, which is also the order
            // getBodyContent writes the items back.
            PositionExtraInfo[] extraInfos = new PositionExtraInfo[arrList.size()];
            for(int i=0; i<extraInfos.length; i++){
            	extraInfos[i] = arrList.get(i);
            }
            basicInfo.setExtraInfos(extraInfos);
        }
    }

    @Override
    protected ByteBuffer getBodyContent() {
        ByteBuffer data = new ByteBuffer();
        data.appendInt(basicInfo.getAlarmFlag());
        data.appendInt(basicInfo.getStatus());
        data.appendInt(ByteData.encodeUnsigned(basicInfo.getLat()));
        data.appendInt(ByteData.encodeUnsigned(basicInfo.getLng()));
        data.appendShort(ByteData.encodeUnsigned(basicInfo.getAltitude()));
        data.appendShort(ByteData.encodeUnsigned(basicInfo.getVelocity()));
        data.appendShort(ByteData.encodeUnsigned(basicInfo.getDirection()));
        data.appendBytes(ByteData.encodeBCD(basicInfo.getTime()));
        if (basicInfo.getExtraInfos() != null
                && basicInfo.getExtraInfos().length != 0) {
            for (PositionExtraInfo extraInfo : basicInfo.getExtraInfos()) {
                data.appendByte(ByteData.encodeUnsigned(extraInfo.getId()));
                // The value length is written as one byte, matching the single length byte
                // setBodyContent reads.
                data.appendByte((byte) extraInfo.getValue().length);
                data.appendBytes(extraInfo.getValue());
            }
        }
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader()).append("\n");
        sb.append("#消息体#：");
        sb.append("报警标志：").append(basicInfo.getAlarmFlag()).append("，");
        sb.append("状态：").append(basicInfo.getStatus()).append("，");
        sb.append("纬度：").append(basicInfo.getLat()).append("，");
        sb.append("经度：").append(basicInfo.getLng()).append("，");
        sb.append("高程：").append(basicInfo.getAltitude()).append("，");
        sb.append("速度：").append(basicInfo.getVelocity()).append("，");
        sb.append("方向：").append(basicInfo.getDirection()).append("，");
        sb.append("时间：").append(basicInfo.getTime()).append("\n");
        if (basicInfo.getExtraInfos() != null
                && basicInfo.getExtraInfos().length != 0) {
            for (PositionExtraInfo extraInfo : basicInfo.getExtraInfos()) {
                sb.append("附加消息ID：").append(extraInfo.getId()).append("，");
                sb.append("附加信息：").append(
                        ByteData.toHexString(extraInfo.getValue()));
            }
        }
        return sb.toString();
    }

    public PositionBasicInfo getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(PositionBasicInfo basicInfo) {
        this.basicInfo = basicInfo;
    }

}
