/*
 * Holds the decoded header fields of one message and converts them to and from wire bytes:
 * setHeaderContent consumes bytes from a buffer, and getHeaderContent builds a new buffer from the
 * current fields. The 2-byte attribute word packs body length, encryption mode, the subpackage
 * flag and the reserved bits. The header is 12 bytes, or 16 bytes when the subpackage flag is 1,
 * because only then are the package count and package number present.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;
import com.torvodor.dtu.util.StringUtil;

/**
 * 这是一个消息头类，一个消息头的字段值只反映一个报文的消息报头的状态。
 */
public class DtuMessageHeader {
	private int messageID = 0x0; // 消息ID 2Byte
	/**
	 * Only the low 10 bits are packed, so body lengths must stay within 0..1023 for the attribute
	 * word to keep its other fields intact.
	 */
	private short contentLength = 0x0; // 消息体长度 (消息体属性中的低10Bit)
	private byte digest = 0x0; // 加密方式 3Bit
	private byte subpackage = 0x0; // 是否分包 0b0不分包 0b1分包 1Bit
	private byte reserved = 0x0; // 保留 2Bit

	/**
	 * The 12-character number is packed as BCD into the 6 header bytes.
	 */
	private String dtuNum = "000000000000"; // 终端手机号(12位字符串) 6Byte

	private int seqID = 0x0; // 消息流水号 2Byte

	private int packageNum = 0x0; // 消息总包数 当消息需要分包发送时的总包数目 2Byte
	private int packageID = 0x0; // 包序号 当前发送的是第几个包 2Byte
	// 以上需要2+2+6+2+(2+2)=16Byte

	public ByteBuffer getHeaderContent() {
		ByteBuffer headerBuffer = new ByteBuffer();
		headerBuffer.appendShort(ByteData.encodeUnsigned(messageID));
		// The attribute word is built from the current fields, and contentLength is set by
		// DtuMessageRoot.getMessage just before this method runs.
		headerBuffer.appendShort(getContentProp());
		headerBuffer.appendBytes(ByteData.encodeBCD(dtuNum));
		headerBuffer.appendShort(ByteData.encodeUnsigned(seqID));
		// With the flag at 0 the header stops after the sequence number, at 12 bytes.
		if (subpackage == 1) {
			headerBuffer.appendShort(ByteData.encodeUnsigned(packageNum));
			headerBuffer.appendShort(ByteData.encodeUnsigned(packageID));
		}

		return headerBuffer;
	}

	public void setHeaderContent(ByteBuffer buffer) {
		messageID = ByteData.decodeUnsigned(buffer.removeShort());
		// This must run before the subpackage check below, because it sets subpackage from the
		// received word; without it the flag from an earlier message would decide whether 4 more
		// bytes are read.
		setContentProp(buffer.removeShort());
		dtuNum = ByteData.decodeBCD(buffer.removeBytes(6));
		seqID = ByteData.decodeUnsigned(buffer.removeShort());
		// When the flag is 0, packageNum and packageID keep whatever values they already had,
		// which is 0 on a fresh header.
		if (subpackage == 1) {
			packageNum = ByteData.decodeUnsigned(buffer.removeShort());
			packageID = ByteData.decodeUnsigned(buffer.removeShort());
		}

	}

	// ==解析拼接字段

	private short getContentProp() {
		// For example, contentLength 20 and digest 1, with the other bits 0, give 0x14 | 0x400 =
		// 0x0414. Because & binds tighter than |, the 0xFFFF mask applies only to the shifted
		// reserved bits.
		return (short) (contentLength | digest << 10 | subpackage << 13
				| reserved << 14 & 0xFFFF);
	}

	private void setContentProp(short value) {
		// Decoding 0x0414 gives length 0x0414 & 0x03FF = 20, digest (0x0414 >> 10) & 7 = 1 and
		// subpackage 0. The masks also remove the copied sign bits that >> brings in when the
		// short is negative.
		contentLength = (short) (value & 0x03FF);
		digest = (byte) (value >> 10 & 0x07);
		subpackage = (byte) (value >> 13 & 0x01);
		reserved = (byte) (value >> 14 & 0x03);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("消息ID：0x").append(Integer.toHexString(messageID)).append("，");
		sb.append("消息体长度：").append(contentLength).append("，");
		sb.append("加密方式：").append(digest).append("，");
		sb.append("分包：").append(subpackage).append("，");
		sb.append("终端手机号：").append(dtuNum).append("，");
		sb.append("消息流水号：").append(seqID).append("，");
		sb.append("消息总包数：").append(packageNum).append("，");
		sb.append("包序号：").append(packageID);
		return sb.toString();
	}

	// getter AND setter


	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	// ==消息属性

	public short getContentLength() {
		return contentLength;
	}

	public void setContentLength(short contentLength) {
		this.contentLength = contentLength;
	}

	public byte getDigest() {
		return digest;
	}

	public void setDigest(byte digest) {
		this.digest = digest;
	}

	public byte getSubpackage() {
		return subpackage;
	}

	public void setSubpackage(byte subpackage) {
		this.subpackage = subpackage;
	}

	public byte getReserved() {
		return reserved;
	}

	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}

	// ==终端手机号

	public String getDtuNum() {
		return dtuNum;
	}

	/**
	 * Numbers shorter than 12 characters are padded to 12, longer ones are stored unchanged, and a
	 * null argument throws at length().
	 */
	public void setDtuNum(String dtuNum) {
		//手机号长度不足12位时，就把该值填充为12位长
		this.dtuNum = dtuNum.length() < 12 ? StringUtil.addZoreBefore(dtuNum,
				12) : dtuNum;
	}

	// ==消息流水号

	public int getSeqID() {
		return seqID;
	}

	public void setSeqID(int seqID) {
		this.seqID = seqID;
	}

	// ==消息总包数

	public int getPackageNum() {
		return packageNum;
	}

	public void setPackageNum(int packageNum) {
		this.packageNum = packageNum;
	}

	// ==包序号

	public int getPackageID() {
		return packageID;
	}

	public void setPackageID(int packageID) {
		this.packageID = packageID;
	}

}
