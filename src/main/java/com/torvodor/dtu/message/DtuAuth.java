/*
 * Authentication message with message ID 0x0102, whose whole body is a single GBK string code that
 * is read and written without any length prefix.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 鉴权
 *
 */
public class DtuAuth extends DtuMessageRoot {
	private String code;

	public DtuAuth(){
		super();
		getHeader().setMessageID(0x0102);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		// Every remaining body byte is taken as the code, so nothing may follow it in the body and
		// an empty body yields an empty code.
		code = buffer.removeString(buffer.length(), "GBK");
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		// The code bytes are written with no length or terminator, so the reader relies on the
		// body length alone to find the end.
		bodyBuffer.appendString(code,"GBK");
		return bodyBuffer;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(getHeader().toString()).append("\n");
		sb.append("#消息体#：").append("鉴权码：").append(code);
		return sb.toString();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
