/*
 * Carries a terminal's device-information report under header message ID 0x0fa2. setBodyContent
 * splits a body into the ECU id, ECU version, device id and a length-prefixed version string, then
 * an optional tail of device type, length-prefixed version name and template id. getBodyContent
 * writes the same fields back in that order, with all strings in GBK. deviceNumber travels with
 * the object but is never encoded or decoded.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * 设备信息
 */
public class DtuReportDeviceInfo extends DtuMessageRoot {

    /**
     * 元征电控的终端设备id
     */
    private byte[] ecuId;
    /**
     * 电控版本
     */
    private int ecuVersion;
    /**
     * 设备id
     */
    private String deviceId;
    /**
     * 版本号数据长度
     */
    private int size;
    /**
     * 版本号数据
     */
    private String versionString;
    /**
     * 设备类型
     */
    private int deviceType;
    /**
     * 版本名长度
     */
    private int versionLength;
    /**
     * 版本字符串
     */
    private String versionName;
    /**
     * 模板id
     */
    private int templetId;
    /**
     * #非协议字段#终端机身号
     */
    private String deviceNumber;

    public DtuReportDeviceInfo() {
        header.setMessageID(0x0fa2);
    }

    @Override
    protected void setBodyContent(ByteBuffer content) {
        // The fixed prefix is read without any length check; only the fields after the version
        // string are guarded.
        ecuId = content.removeBytes(15);
        ecuVersion =content.removeInt();
        deviceId = content.removeString(15, "GBK");
        // The length byte sets how many GBK bytes form versionString: size 3 takes the next three
        // bytes, while size 0 reads nothing and leaves versionString as it was.
        size = content.removeByte();
        if(size > 0) {
            versionString = content.removeString(size, "GBK");
        }
        // The tail is parsed only if at least two bytes remain for device type and version-name
        // length; otherwise deviceType, versionLength and templetId keep their current values.
        if(content.length() >= 2){
            deviceType = content.removeByte();
            versionLength = content.removeByte();
            if(versionLength > 0) {
                versionName = content.removeString(versionLength, "GBK");
            }
            // templetId needs four more bytes; with fewer it is skipped and any leftover bytes
            // stay unread.
            if(content.length() >= 4){
                templetId = content.removeInt();
            }
        }
    }

    @Override
    protected ByteBuffer getBodyContent() {
        // The optional tail is always written, so a body parsed without it is re-encoded with the
        // tail fields' current values (0 on a fresh object).
        ByteBuffer data = new ByteBuffer();
        data.appendBytes(ecuId);
        data.appendInt(ecuVersion);
        data.appendString(deviceId, 15, "GBK");
        data.appendByte((byte) size);
        data.appendString(versionString, size, "GBK");
        data.appendByte((byte) deviceType);
        data.appendByte((byte)versionLength);
        data.appendString(versionName, versionLength, "GBK");
        data.appendInt(templetId);
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader().toString()).append("\n");
        sb.append("#消息体#：");
        sb.append("ECU ID：0x");
        if (ecuId != null && ecuId.length > 0)
            sb.append(ByteData.toHexString(ecuId));
        sb.append(" 版本号：").append(ecuVersion);
        sb.append(" 元征终端ID：").append(deviceId);
        sb.append(" 版本号数据长度：").append(size);
        sb.append(" 版本号数据：").append(versionString);
        sb.append(" 终端类型：").append(deviceType);
        sb.append(" 版本字符串长度：").append(versionLength);
        sb.append(" 版本字符串：").append(versionName);
        sb.append(" 模板ID：").append(templetId);

        return sb.toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEcuId(byte[] ecuId) {
        this.ecuId = ecuId;
    }

    public byte[] getEcuId() {
        return ecuId;
    }

    public void setEcuVersion(int ecuVersion) {
        this.ecuVersion = ecuVersion;
    }

    public int getEcuVersion() {
        return ecuVersion;
    }

    public int getSize() {
        return size;
    }

    /**
     * size counts GBK bytes, not characters: "V1.2" gives 4, and a two-character Chinese string
     * also gives 4. A null argument throws in getBytes, which is caught and leaves size 0 and an
     * empty string.
     */
    public void setVersionString(String versionString) {
        try {
            size = versionString.getBytes("GBK").length;
            this.versionString = versionString;
        } catch (Exception e) {
            size = 0;
            this.versionString = "";
        }
    }

    public String getVersionString() {
        return versionString;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getVersionLength() {
        return versionLength;
    }

    public void setVersionLength(int versionLength) {
        this.versionLength = versionLength;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * versionLength is not updated here, yet getBodyContent uses it as the width of versionName,
     * so set it separately to the name's GBK byte length.
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getTempletId() {
        return templetId;
    }

    public void setTempletId(int templetId) {
        this.templetId = templetId;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }
}
