/*
 * Reads and writes a lock-status report (0x0FD1) whose body is a 15-byte GBK device ID followed by
 * one status byte. Both directions use the same order and widths.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 上报锁锁状态请求消息(0x0FD1)
 */
public class DtuUploadLockStatus extends DtuMessageRoot{
	private String deviceId;
	private byte lockStatus;
	
	public DtuUploadLockStatus(){
		getHeader().setMessageID(0x0FD1);
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer byteBuffer = new ByteBuffer();
		// The ID takes a fixed 15-byte slot, so the byte that follows always starts at body offset
		// 15.
		byteBuffer.appendString(deviceId, 15, "GBK");
		byteBuffer.appendByte(lockStatus);
		return byteBuffer;
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		// Must read the same 15-byte width that getBodyContent writes, or the status byte is taken
		// from inside the ID.
		deviceId = buffer.removeString(15, "GBK");
		lockStatus = buffer.removeByte();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("#消息头#：").append(this.getHeader().toString()).append("\n");
		builder.append("#消息体#：");
		builder.append(" 蓝岭终端ID：").append(deviceId);
		// The status prints as a signed byte, so raw 0xFF shows as -1.
		builder.append(" 控制标志 ").append(lockStatus);
		return builder.toString();
	}

	public byte getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(byte lockStatus) {
		this.lockStatus = lockStatus;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
