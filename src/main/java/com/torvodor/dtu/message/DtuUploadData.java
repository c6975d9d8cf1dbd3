/*
 * Carries a pass-through upload under header ID 0x0900, the same ID DtuUploadEcuData uses. The
 * body is one type byte followed by an uninterpreted data block that runs to the end;
 * getBodyContent writes the type first, then the data.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * 透传数据上传
 * 
 */
public class DtuUploadData extends DtuMessageRoot {

	/**
	 * 透传消息类型
	 */
	private byte type;

	/**
	 * 数据
	 */
	private byte[] data;

	public DtuUploadData() {
		header.setMessageID(0x0900);
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer data = new ByteBuffer();
		data.appendByte(type);
		// Null or empty data gives a body of only the type byte, which leaves setBodyContent no
		// data bytes to take.
		if (this.data != null && this.data.length != 0) {
			data.appendBytes(this.data);
		}

		return data;
	}

	@Override
	protected void setBodyContent(ByteBuffer content) {
		type = content.removeByte();
		data = content.removeBytes(content.length());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(getHeader()).append("\n");
		sb.append("#消息体#：");
		sb.append("透传消息类型：").append(type).append("，");
		if (data != null && data.length > 0)
			sb.append("#消息体#：").append("数据：")
					.append(ByteData.toHexString(data));
		return sb.toString();
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
