/*
 * Reads and writes the instantaneous safe-driving body (0xFC8): a 4-byte optimal engine speed
 * followed by a 1-byte optimal gear, in the same order in both directions.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 安驾助手 瞬时数据上报请求消息(0x0FC8)
 */
public class DtuUploadSafeDriveData extends DtuMessageRoot {
	// 当前最优转速
	private int optimalEngineSpeed;
	// 当前最优档位
	private byte optimalGear;

	public DtuUploadSafeDriveData() {
		getHeader().setMessageID(0xFC8);
	}

	/**
	 * This override is public, widening the protected access used by the other message classes.
	 */
	@Override
	public void setBodyContent(ByteBuffer buffer) {

		// 当前最优转速
		optimalEngineSpeed = buffer.removeInt();
		// 当前最优档位
		optimalGear = buffer.removeByte();
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		bodyBuffer.appendInt(optimalEngineSpeed);
		bodyBuffer.appendByte(optimalGear);

		return bodyBuffer;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("#消息头#：").append(this.getHeader().toString()).append("\n");
		builder.append("#消息体#：");
		builder.append(" 当前最优转速：").append(optimalEngineSpeed);
		builder.append(" 当前最优档位：").append(optimalGear);
		return builder.toString();
	}

	public int getOptimalEngineSpeed() {
		return optimalEngineSpeed;
	}

	public void setOptimalEngineSpeed(int optimalEngineSpeed) {
		this.optimalEngineSpeed = optimalEngineSpeed;
	}

	public byte getOptimalGear() {
		return optimalGear;
	}

	public void setOptimalGear(byte optimalGear) {
		this.optimalGear = optimalGear;
	}
}
