/*
 * Reads and writes the terminal status report (0x0FD0). The body has five status bytes, a 15-byte
 * GBK device ID, a 4-byte version, and a length byte followed by a GBK version string of that
 * length. It may end with a tail of an upload-status byte and three 7-byte BCD timestamps. Parsing
 * reads the tail only when enough bytes remain, while building always writes it. setVersionString
 * keeps size equal to the string's GBK byte count so the length byte matches the string bytes.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * 上报终端状态上报请求消息(0x0FD0)
 */
public class DtuUploadTerminalStatusInfo extends DtuMessageRoot{
	// CAN状态
	private byte canStatus;
	// K线状态
	private byte kStatus;
	// GPS信息状态
	private byte gpsStatus;
	// GSM信号状态
	private byte gsmStatus;
	// 平台连接状态
	private byte platformLinkStatus;
	// 终端ID号
	private String deviceId;
	// 版本号
	private int ecuVersion;
	// 版本数据长度
	private int size;
	// 版本号数据
	private String versionString;
	// 工况上报状态
	private byte uploadStatus;
	// 最近一次定位信息时间
	private String lastLocateTime;
	// 最近一次上线时间
	private String lastOnlineTime;
	// 最近一次工况信息时间
	private String lastUploadTime;
	
	public DtuUploadTerminalStatusInfo(){
		getHeader().setMessageID(0x0FD0);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		canStatus = buffer.removeByte();
		kStatus = buffer.removeByte();
		gpsStatus = buffer.removeByte();
		gsmStatus = buffer.removeByte();
		platformLinkStatus = buffer.removeByte();
		// 终端ID号
		deviceId = buffer.removeString(15, "GBK");
		// 终端版本
		ecuVersion = buffer.removeInt();
		// 版本数据长度
		size = buffer.removeByte();
		versionString = buffer.removeString(size, "GBK");
		//当消息体都包含下列命令[工作情况上报状态、最近一次定位时间、最近一次上线时间、最近一次上报时间]另外四条命令信息
		if(buffer.length() >= 22){
			uploadStatus = buffer.removeByte();
			// 最近一次定位信息时间
			lastLocateTime = ByteData.decodeBCD(buffer.removeBytes(7));
			// 最近一次上线时间
			lastOnlineTime = ByteData.decodeBCD(buffer.removeBytes(7));
			// 最近一次工况信息时间
			lastUploadTime = ByteData.decodeBCD(buffer.removeBytes(7));
		}
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		bodyBuffer.appendByte(canStatus);
		bodyBuffer.appendByte(kStatus);
		bodyBuffer.appendByte(gpsStatus);
		bodyBuffer.appendByte(gsmStatus);
		bodyBuffer.appendByte(platformLinkStatus);
		bodyBuffer.appendString(deviceId, 15, "GBK");
		bodyBuffer.appendInt(ecuVersion);
		// size is written as one byte and also used as the string's width, so the two must stay
		// equal.
		bodyBuffer.appendByte((byte)size);
		bodyBuffer.appendString(versionString, size, "GBK");
		// The tail is written unconditionally, so a built body always has the full 22-byte tail
		// that parsing treats as optional.
		bodyBuffer.appendByte(uploadStatus);
		bodyBuffer.appendBytes(ByteData.encodeBCD(lastLocateTime));
		bodyBuffer.appendBytes(ByteData.encodeBCD(lastOnlineTime));
		bodyBuffer.appendBytes(ByteData.encodeBCD(lastUploadTime));
		return bodyBuffer;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("#消息头#：").append(this.getHeader().toString()).append("\n");
		builder.append("#消息体#：");
		builder.append(" CAN状态：").append(canStatus);
		builder.append(" K线状态：").append(kStatus);
		builder.append(" GPS信号：").append(gpsStatus);
		builder.append(" GSM信号：").append(gsmStatus);
		builder.append(" 平台连接 ").append(platformLinkStatus);
		builder.append(" 蓝岭终端ID：").append(deviceId);
		builder.append(" 版本号：").append(ecuVersion);
		builder.append(" 版本号数据长度：").append(size);
		builder.append(" 版本号数据：").append(versionString);
		builder.append(" 工况上报：").append(uploadStatus);
		builder.append(" 最近定位时间：").append(lastLocateTime);
		builder.append(" 最近上线时间：").append(lastOnlineTime);
		builder.append(" 最近工况时间：").append(lastUploadTime);
		return builder.toString();
	}

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		try {
			// Counts GBK bytes, not characters: "V1.0" gives 4, and two Chinese characters also
			// give 4.
			this.size = versionString.getBytes("GBK").length;
			this.versionString = versionString;
		} catch (Exception e) {
			this.size = 0;
			this.versionString = "";
		}
	}

	public int getSize() {
		return size;
	}

	/**
	 * Sets size alone; a value other than the string's GBK byte count changes the width
	 * getBodyContent writes for versionString.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public int getEcuVersion() {
		return ecuVersion;
	}

	public void setEcuVersion(int ecuVersion) {
		this.ecuVersion = ecuVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * The status getters widen a signed byte to short, so a raw 0xFF returns -1.
	 */
	public short getPlatformLinkStatus() {
		return platformLinkStatus;
	}

	public void setPlatformLinkStatus(byte platformLinkStatus) {
		this.platformLinkStatus = platformLinkStatus;
	}

	public short getGsmStatus() {
		return gsmStatus;
	}

	public void setGsmStatus(byte gsmStatus) {
		this.gsmStatus = gsmStatus;
	}

	public short getGpsStatus() {
		return gpsStatus;
	}

	public void setGpsStatus(byte gpsStatus) {
		this.gpsStatus = gpsStatus;
	}

	public short getkStatus() {
		return kStatus;
	}

	public void setkStatus(byte kStatus) {
		this.kStatus = kStatus;
	}

	public short getCanStatus() {
		return canStatus;
	}

	public void setCanStatus(byte canStatus) {
		this.canStatus = canStatus;
	}

	public short getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(byte uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getLastLocateTime() {
		return lastLocateTime;
	}

	public void setLastLocateTime(String lastLocateTime) {
		this.lastLocateTime = lastLocateTime;
	}

	public String getLastOnlineTime() {
		return lastOnlineTime;
	}

	public void setLastOnlineTime(String lastOnlineTime) {
		this.lastOnlineTime = lastOnlineTime;
	}

	public String getLastUploadTime() {
		return lastUploadTime;
	}

	public void setLastUploadTime(String lastUploadTime) {
		this.lastUploadTime = lastUploadTime;
	}
}
