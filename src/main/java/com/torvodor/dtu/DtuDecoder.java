/*
 * Frames and parses inbound DTU bytes in the MINA codec chain. doDecode scans the cumulative
 * buffer for 0x7e flags and cuts one frame from each opening flag to the next closing flag, then
 * passes it to receivedHandler. receivedHandler runs the frame through
 * ByteData.transferOriginalBuffer, compares the checksum, reads the message ID and the property
 * word, and builds a message through MessageIDParam. When the subpackage bit is set it builds a
 * DtuSubpackagePart instead. Frames that have no known ID or fail to parse go downstream as their
 * hex string rather than as a message object.
 */
package com.torvodor.dtu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.exception.NotEnoughDataInByteBufferException;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuSubpackagePart;
import com.torvodor.dtu.param.MessageIDParam;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;
import com.torvodor.dtu.util.StringUtil;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class DtuDecoder extends CumulativeProtocolDecoder {
	public static String LOG_TAG = DtuDecoder.class.getSimpleName();

	@Override
	public boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// A fresh buffer on each call collects the bytes since the last complete frame. It is
		// reset after every frame, so when the loop ends it holds only an unfinished tail.
		IoBuffer iobuffer = IoBuffer.allocate(0).setAutoExpand(true);
		boolean isNewData = true;
		int dataIndex = 0;
		while(in.hasRemaining()) {
			byte b = in.get();
			iobuffer.put(b);
			if(b==0x7e){
				if (isNewData){
					dataIndex = iobuffer.limit()-1;
					isNewData = false;
				}
				else {
					byte[] packageData = Arrays.copyOfRange(iobuffer.array(), dataIndex, iobuffer.limit());
					receivedHandler(session, packageData, out);
					iobuffer = IoBuffer.allocate(0).setAutoExpand(true);
					isNewData = true;
				}
			}
		}
		// Moves the position back by the length of that tail so CumulativeProtocolDecoder keeps
		// those bytes for the next call. Example: 20 bytes holding a 12-byte frame and an 8-byte
		// tail leave the position at 12. Returning false asks MINA for more data.
		in.position(in.limit() - iobuffer.limit());
		return false;
	}
	
	/**
	 * 已接收到dtu数据包，解析并发送。
	 * DTU通信协议中的header结构定义为：起始标志0x7E（1字节）+数据体+校验码（1字节）+结束标志0x7e（1字节）；
	 * 校验码是从数据体第一个字节开始，将数据体中的所有字节与之进行异或运算得出的校验码字节。
	 * @param session
	 * @param dtuData
	 * @param out
	 * @throws NotEnoughDataInByteBufferException 
	 */
	private void receivedHandler(IoSession session, byte[] dtuData, ProtocolDecoderOutput out) throws NotEnoughDataInByteBufferException {
		
		byte[] originalData = ByteData.transferOriginalBuffer(dtuData);
		String hexString = ByteData.toHexString(originalData);
		LogUtils.d(LOG_TAG, "终端->平台:\n"+StringUtil.formatForPrint(hexString));
		// The computed code is compared with the byte just before the end flag, which is index 8
		// in a 10-byte frame. A mismatch does not drop the frame; it only marks the message
		// invalid.
		int checkData = ByteData.calcCheckCode(originalData, 1, originalData.length-2);
		boolean validFlag = checkData == originalData[originalData.length - 2] ? true : false;
		
		//消息体属性
		ByteBuffer data = new ByteBuffer(originalData);
		data.removeByte();//起始标志
		data.removeShort();//消息ID
		int prop = data.removeShort();
		
		// Bits 10-12 of the property word form a field where only the value 1 sets encrypted
		// below, and bit 13 is the subpackage flag. Example: prop 0x2400 gives dge 1 and
		// subpackageFlag 1.
		byte dge = (byte)((prop>>10)&0x07);
		byte subpackageFlag = (byte)((prop >> 13)&0x01);
		
		// Start position passed to setMessage: 12, or 16 when the subpackage bit is set.
		int dataPos = 12;
		if (subpackageFlag==1){//判断是否带有子包
			dataPos += 4;
		}
		// Leaves out the start flag and the last two bytes (checksum and end flag), so the first
		// readShort yields the message ID.
		byte[] dataAndHeader = Arrays.copyOfRange(originalData, 1,
				originalData.length - 2);
		data = new ByteBuffer(dataAndHeader);
		int messageID = ByteData.decodeUnsigned(data.readShort());//消息ID
		
		DtuMessage msg = MessageIDParam.newMessageInstance(messageID);
		if (msg!=null){
			// The subpackage bit overrides the type chosen by ID only once the ID is known.
			// Unknown IDs fall to the else branch even when the frame is split.
			if (subpackageFlag==1){//判断是否带有子包
				msg = new DtuSubpackagePart();
			}
			try {
				msg.setHexString(hexString);
				msg.setValid(validFlag);
				msg.setEncrypted(dge==1);
				msg.setMessage(data,dataPos);
				out.write(msg);
			} catch (Exception e) {
				e.printStackTrace();
				out.write(hexString);
			}
		}
		else {
			LogUtils.i(LOG_TAG, "没有消息ID为0x"+Integer.toHexString(messageID)+"对应的消息");
			out.write(hexString);
		}
	}
	

}
