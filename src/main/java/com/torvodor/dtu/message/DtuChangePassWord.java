/*
 * Super password update request with message ID 0x8fd3, whose body is a fixed 13 bytes: 6 raw
 * password bytes followed by a 7-byte BCD update time. Both directions use the same order, so
 * encoding only matches decoding when the password array holds 6 bytes and the time string encodes
 * to 7 bytes.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * @Description:    超级密码更新请求
 *
 */
public class DtuChangePassWord extends DtuMessageRoot {
	/**
	 * 消息体：新的超级密码（6字节）+更新时间（BCD码格式，7字节）
	 */
	private byte[] newSuperPassWord;
	private String updateTime;

	public DtuChangePassWord() {
		this.getHeader().setMessageID(0x8fd3);
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		this.newSuperPassWord = buffer.removeBytes(6);
		// The time is taken as exactly 7 bytes right after the 6 password bytes, and any bytes
		// after these 13 are left unread.
		this.updateTime = ByteData.decodeBCD(buffer.removeBytes(7));
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer byteBuffer = new ByteBuffer();
		// The password array is written exactly as stored, and its length decides the body length.
		byteBuffer.appendBytes(this.newSuperPassWord);
		byteBuffer.appendBytes(ByteData.encodeBCD(updateTime));
		return byteBuffer;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(this.getHeader().toString()).append("\n");
		sb.append("#消息体#：");
		sb.append(" 新的超级密码 ");
		if (newSuperPassWord != null && newSuperPassWord.length > 0) {
			// The password bytes are printed in reverse order as signed decimal numbers with no
			// separator, so bytes {1, 2, 3} print as "321".
			for (int i = newSuperPassWord.length - 1; i >= 0; i--) {
				sb.append(newSuperPassWord[i]);
			}
		}
		sb.append(" 更新时间 ").append(updateTime);
		return sb.toString();
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public byte[] getNewSuperPassWord() {
		return newSuperPassWord;
	}

	public void setNewSuperPassWord(byte[] newSuperPassWord) {
		this.newSuperPassWord = newSuperPassWord;
	}

}
