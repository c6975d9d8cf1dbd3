/*
 * Treats a packet body as opaque bytes: setBodyContent takes everything remaining, and
 * getBodyContent writes the array back without interpreting it.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 协议数据包分包传输
 * 
 */
public class DtuSubpackagePart extends DtuMessageRoot {

	/**
	 * 消息数据
	 */
	private byte[] data;

	@Override
	protected void setBodyContent(ByteBuffer content) {
		data = content.removeBytes(content.length());
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer data = new ByteBuffer();
		data.appendBytes(this.data);
		return data;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
