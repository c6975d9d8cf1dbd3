/*
 * Carries the one-byte reply to a device-information report under header message ID 0x8ff2;
 * setBodyContent reads that byte into needUpdate and getBodyContent writes it back.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 设备信息应答
 */
public class DtuReportDeviceInfoResp extends DtuMessageRoot {

    private byte needUpdate;

    public DtuReportDeviceInfoResp(){
        header.setMessageID(0x8ff2);
    }

    @Override
    protected void setBodyContent(ByteBuffer content) {
        this.needUpdate = content.removeByte();
    }

    @Override
    protected ByteBuffer getBodyContent() {
        ByteBuffer data = new ByteBuffer();
        data.appendByte(needUpdate);
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader()).append("\n");
        sb.append("#消息体#：");
        // needUpdate is printed as a signed decimal byte, so a raw 0xFF shows as -1.
        sb.append("是否需要更新版本？：").append(needUpdate);
        return sb.toString();
    }

    public void setNeedUpdate(byte needUpdate) {
        this.needUpdate = needUpdate;
    }

    public byte getNeedUpdate(){
        return this.needUpdate;
    }
}
