/*
 * Turns outbound DtuMessage objects into frames for MINA. The bytes from getMessage().getBuffer()
 * are wrapped as they are between 0x7e start and end flags. The frame is logged, stored as hex on
 * the message and written as a single IoBuffer, and only the two flags are added here.
 */
package com.torvodor.dtu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.util.ByteData;
import com.torvodor.dtu.util.StringUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DtuEncoder extends ProtocolEncoderAdapter {
	public static String LOG_TAG = DtuEncoder.class.getSimpleName();

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		// Anything that is not a DtuMessage fails this cast with ClassCastException.
		DtuMessage dtuMessage = (DtuMessage) message;
		byte[] tempBuffer = dtuMessage.getMessage().getBuffer();

		// 添加起始标志
		byte[] dataBuffer = new byte[tempBuffer.length + 2];
		dataBuffer[0] = 0x7e;// 起始字节
		System.arraycopy(tempBuffer, 0, dataBuffer, 1, tempBuffer.length);

		// 添加结束标志
		dataBuffer[dataBuffer.length - 1] = 0x7e;// 结束标志

		IoBuffer ioBuffer = IoBuffer.allocate(dataBuffer.length);
		sendBuffer(dtuMessage, dataBuffer, ioBuffer, out);

		// 清空缓冲区
		ioBuffer.clear();
	}

	/**
	 * 写入编码输出
	 * 
	 * @param dtuMessage
	 * @param dataBuffer
	 * @param ioBuffer
	 * @param out
	 */
	private void sendBuffer(DtuMessage dtuMessage, byte[] dataBuffer,
			IoBuffer ioBuffer, ProtocolEncoderOutput out) {
		String hexString = ByteData.toHexString(dataBuffer);
		dtuMessage.setHexString(hexString);
		LogUtils.d(LOG_TAG, "平台->终端:\n"+StringUtil.formatForPrint(hexString));
		ioBuffer.put(dataBuffer);
		// flip sets the limit to the bytes just put and the position to zero, so the write carries
		// the whole frame.
		ioBuffer.flip();
		out.write(ioBuffer);

	}
}
