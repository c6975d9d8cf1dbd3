/*
 * Cancel message with message ID 0x0003 and no body: decoding ignores any body bytes, and encoding
 * returns null, which DtuMessageRoot.getMessage sends as a zero-length body.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 *	注销
 *
 */
public class DtuCancel extends DtuMessageRoot {
	public DtuCancel(){
		getHeader().setMessageID(0x0003);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
	}

	@Override
	protected ByteBuffer getBodyContent() {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(getHeader().toString()).append("\n");
		sb.append("#消息体#：").append("(空)");
		return sb.toString();
	}
}
