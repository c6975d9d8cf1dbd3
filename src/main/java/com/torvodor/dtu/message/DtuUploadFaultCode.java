/*
 * Reads and writes the body of a fault-code report with message ID 0xFB3. DtuMessageRoot calls
 * setBodyContent when parsing and getBodyContent when building. The body is a length short, a
 * 7-byte BCD timestamp, a fault-count short and then five bytes per fault: a 3-byte unit, a type
 * byte and a number byte.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.message.component.FaultData;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

public class DtuUploadFaultCode extends DtuMessageRoot {

	private FaultData[] faultData;
	private String uploadTime;

	public DtuUploadFaultCode() {
		getHeader().setMessageID(0xFB3);
	}

	/**
	 * The leading body-length short is read and thrown away, so the loop below is sized only by
	 * the fault-count short.
	 */
	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		// 消息体长度
		buffer.removeShort();
		// 当前时间
		uploadTime = ByteData.decodeBCD(buffer.removeBytes(7));
		// 故障码数据长度
		int len = buffer.removeShort();
		faultData = new FaultData[len];
		for (int i = 0; i < len; i++) {
			faultData[i] = new FaultData();
			// 故障码单元
			faultData[i].setFaultUnit(buffer.removeBytes(3));
			// 故障码诊断类型
			faultData[i].setFaultType(ByteData.decodeUnsigned(buffer
					.removeByte()));
			// 故障码编号
			faultData[i].setFaultNum(ByteData.decodeUnsigned(buffer
					.removeByte()));
		}
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		// A null fault array is written as a count of zero with no fault bytes, keeping the length
		// and count fields consistent.
		int count = faultData == null ? 0 : faultData.length;
		// 消息体长度
		bodyBuffer.appendShort((short) (count * 5 + 9));
		// 当前时间
		bodyBuffer.appendBytes(ByteData.encodeBCD(uploadTime));
		// 故障码数据长度
		bodyBuffer.appendShort(ByteData.encodeUnsigned(count));
		// 故障码数据
		if (faultData != null) {
			for (int i = 0; i < faultData.length; i++) {
				bodyBuffer.appendBytes(faultData[i].getFaultUnit());
				bodyBuffer.appendByte(ByteData.encodeUnsigned(faultData[i]
						.getFaultType()));
				bodyBuffer.appendByte(ByteData.encodeUnsigned(faultData[i]
						.getFaultNum()));
			}
		}
		return bodyBuffer;
	}

	public FaultData[] getFaultData() {
		return faultData;
	}

	public void setFaultData(FaultData[] faultData) {
		this.faultData = faultData;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}
}
