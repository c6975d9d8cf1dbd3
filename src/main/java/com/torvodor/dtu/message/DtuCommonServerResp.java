/*
 * General reply from the platform, with message ID 0x8001 and the same 5-byte body layout as the
 * terminal's general reply. It has no toString of its own, so printing it falls back to
 * Object.toString.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 *	平台通用应答
 *
 */
public class DtuCommonServerResp extends DtuMessageRoot {
	/**
	 * These three fields describe the message being answered, not this reply, whose own IDs are in
	 * the header.
	 */
	private int seqID; //应答流水号
	private int messageID; //应答ID
	private short result; //结果

	public DtuCommonServerResp() {
		getHeader().setMessageID(0x8001);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		seqID = ByteData.decodeUnsigned(buffer.removeShort());
		messageID = ByteData.decodeUnsigned(buffer.removeShort());
		result = ByteData.decodeUnsigned(buffer.removeByte());
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		bodyBuffer.appendShort(ByteData.encodeUnsigned(seqID));
		bodyBuffer.appendShort(ByteData.encodeUnsigned(messageID));
		bodyBuffer.appendByte(ByteData.encodeUnsigned(result));
		return bodyBuffer;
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
