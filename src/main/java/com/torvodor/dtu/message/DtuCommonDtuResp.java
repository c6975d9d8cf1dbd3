/*
 * General reply from the terminal, with message ID 0x0001. Its body is 5 bytes: the answered
 * sequence number (2 bytes), the answered message ID (2 bytes) and a result (1 byte), in the same
 * order for reading and writing.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * DTU模块通用应答
 * 
 */
public class DtuCommonDtuResp extends DtuMessageRoot {
	/**
	 * These seqID and messageID identify the message being answered and are separate from the
	 * header fields of the same names, which describe this reply itself.
	 */
	private int seqID; // 应答流水号
	private int messageID; // 应答ID
	private short result; // 结果

	public DtuCommonDtuResp() {
		getHeader().setMessageID(0x1);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		seqID = ByteData.decodeUnsigned(buffer.removeShort());
		messageID = ByteData.decodeUnsigned(buffer.removeShort());
		// The one-byte result is widened to a short on reading, so setResult values should stay
		// within one byte's range because only one byte is written back.
		result = ByteData.decodeUnsigned(buffer.removeByte());
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		bodyBuffer.appendShort(ByteData.encodeUnsigned(seqID));
		bodyBuffer.appendShort(ByteData.encodeUnsigned(messageID));
		// The 2-byte fields limit seqID and messageID to 0..65535 on the wire.
		bodyBuffer.appendByte(ByteData.encodeUnsigned(result));
		return bodyBuffer;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(getHeader()).append("\n");
		sb.append("#消息体#：").append("应答流水号：").append(seqID).append("，");
		sb.append("应答ID：").append(messageID).append("，");
		sb.append("结果：").append(result);
		return sb.toString();
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getSeqID() {
		return seqID;
	}

	public void setSeqID(int seqID) {
		this.seqID = seqID;
	}

	public short getResult() {
		return result;
	}

	public void setResult(short result) {
		this.result = result;
	}
}
