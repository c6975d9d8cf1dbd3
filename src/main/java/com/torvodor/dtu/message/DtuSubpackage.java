/*
 * Lists packages to resend for an earlier message, under header ID 0x8003. The body is the
 * original sequence number as an unsigned short, a one-byte count, then that many unsigned-short
 * package IDs; setBodyContent and getBodyContent mirror that layout.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

/**
 * 消息包重传
 * 
 */
public class DtuSubpackage extends DtuMessageRoot {

	public DtuSubpackage() {
		header.setMessageID(0x8003);
	}

	/**
	 * 原始消息流水号
	 */
	private int seqID;
	/**
	 * 重传包ID列表
	 */
	private int[] packageIDs;

	@Override
	protected void setBodyContent(ByteBuffer content) {
		seqID = ByteData.decodeUnsigned(content.removeShort());
		// A count of 3 consumes six more bytes (three shorts); a count of 0 leaves packageIDs as
		// it was, null on a fresh object.
		int len = ByteData.decodeUnsigned(content.removeByte());
		if (len > 0) {
			packageIDs = new int[len];
			for (int i = 0; i < len; i++) {
				packageIDs[i] = ByteData
						.decodeUnsigned(content.removeShort());
			}
		}
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer data = new ByteBuffer();
		data.appendShort(ByteData.encodeUnsigned(seqID));
		// A null list and an empty list both encode as a zero count with no IDs after it.
		if (packageIDs == null || packageIDs.length == 0) {
			data.appendByte((byte) 0);
		} else {
			data.appendByte((byte) packageIDs.length);
			for (int id : packageIDs) {
				data.appendShort(ByteData.encodeUnsigned(id));
			}
		}
		return data;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("#消息头#：").append(getHeader()).append("\n");
		sb.append("#消息体#：");
		sb.append("原始消息流水号：").append(seqID).append("\n");
		if (packageIDs != null && packageIDs.length != 0) {
			sb.append("重传包ID列表：");
			for (int id : packageIDs) {
				sb.append(id).append(",");
			}
		}
		return sb.toString();
	}

	public int getSeqID() {
		return seqID;
	}

	public void setSeqID(int seqID) {
		this.seqID = seqID;
	}

	public int[] getPackageIDs() {
		return packageIDs;
	}

	public void setPackageIDs(int[] packageIDs) {
		this.packageIDs = packageIDs;
	}

}
