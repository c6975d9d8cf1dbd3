/*
 * Acknowledges a terminal status report (0x8FD0) with a header only: parsing reads no body bytes
 * and building returns null for the body.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 上报终端状态上报请求消息响应(0x8FD0)
 */
public class DtuUploadTerminalStatusInfoResp extends DtuMessageRoot{

	public DtuUploadTerminalStatusInfoResp(){
		getHeader().setMessageID(0x8FD0);
	}
	
	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		
	}

	@Override
	protected ByteBuffer getBodyContent() {
		return null;
	}

}
