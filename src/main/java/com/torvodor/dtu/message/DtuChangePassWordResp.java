/*
 * Reply to a super password update, with message ID 0x0fd3. Its body is 3 bytes: the 2-byte
 * sequence number of the request being answered, then 1 result byte, in the same order for reading
 * and writing.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * 超级密码更新应答
 */
public class DtuChangePassWordResp extends DtuMessageRoot {
	/**
	 * This number refers to the answered request, not to this reply; the reply's own sequence
	 * number lives in the header.
	 */
	private int requestSeqID = 0;//应答流水号
	private byte result;//更新结果

	public DtuChangePassWordResp() {
		this.getHeader().setMessageID(0x0fd3);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		this.requestSeqID = ByteData.decodeUnsigned(buffer.removeShort());
		// The result stays a signed Java byte, unlike the general replies, which widen theirs to
		// short, so wire values above 127 show as negative in getResult and toString.
		this.result = buffer.removeByte();
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer byteBuffer = new ByteBuffer();
		byteBuffer.appendShort(ByteData.encodeUnsigned(this.requestSeqID));
		byteBuffer.appendByte(this.result);
		return byteBuffer;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(this.getHeader().toString()).append("\n");
		sb.append("#消息体#：");
		sb.append(" 应答流水号 ").append(this.requestSeqID);
		sb.append( " 更新结果 ").append(this.result);
		return sb.toString();
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public int getRequestSeqID() {
		return requestSeqID;
	}

	public void setRequestSeqID(int requestSeqID) {
		this.requestSeqID = requestSeqID;
	}
}
