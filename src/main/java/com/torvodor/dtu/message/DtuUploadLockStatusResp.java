/*
 * Acknowledges a lock-status report (0x8FD1) with a header only: parsing consumes no body bytes,
 * building returns null for the body, and toString prints just the header.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 上报锁状态请求消息响应(0x8FD1)
 */
public class DtuUploadLockStatusResp extends DtuMessageRoot{

	public DtuUploadLockStatusResp(){
		getHeader().setMessageID(0x8FD1);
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
		StringBuilder builder = new StringBuilder();
		builder.append("#消息头#：").append(this.getHeader().toString()).append("\n");
		return builder.toString();
	}

}
