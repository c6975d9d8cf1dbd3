/*
 * Activity message with message ID 0x0002 and no body: decoding ignores any body bytes, and
 * encoding returns null, which DtuMessageRoot.getMessage sends as a zero-length body.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * DTU模块活跃消息，消息体为空
 * 
 */
public class DtuActivity extends DtuMessageRoot {
	public DtuActivity(){
		getHeader().setMessageID(0x0002);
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
