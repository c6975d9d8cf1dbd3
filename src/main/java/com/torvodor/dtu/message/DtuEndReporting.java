/*
 * Terminal report message with message ID 0x8ff1 and no body: decoding ignores any body bytes, and
 * encoding returns null, which DtuMessageRoot.getMessage sends as a zero-length body.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 终端上报
 * 
 */
public class DtuEndReporting extends DtuMessageRoot {
	public DtuEndReporting(){
		getHeader().setMessageID(0x8ff1);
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
		sb.append("#消息头#：").append(getHeader()).append("\n");
		sb.append("#消息体#：").append("(空)");
		return sb.toString();
	}
}
