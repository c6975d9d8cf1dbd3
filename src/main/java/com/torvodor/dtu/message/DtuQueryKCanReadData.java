/*
 * Parameter read message with message ID 0x8fb3. Its body is a count byte followed by that many
 * entries, each made of a 4-byte parameter ID, a 1-byte length and a value. getType maps each ID
 * to a value type, which decides how the value bytes are read and written, while ParamInfo holds
 * every value as a string. Only IDs 0x180 to 0x183 have fixed types, and every other ID falls to
 * the custom case.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.message.component.ParamInfo;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

import java.io.UnsupportedEncodingException;

/**
 * 读取协议类
 * 
 */
public class DtuQueryKCanReadData extends DtuMessageRoot {

	private static final int NONE = 0;//不知道类型
	private static final int WORD = 1;  
	private static final int DWORD = 2;  
	private static final int STRING = 3;  
	private static final int BYTE = 4;  
	private static final int BYTES = BYTE+1;  //字节数组
	private static final int BCD = 6;  //BCD码格式
	private static final int CUSTOM = 9;  //自定义类型
	
	private ParamInfo[] paramInfos;

	public DtuQueryKCanReadData() {
		this.getHeader().setMessageID(0x8fb3);
	}

	//由报文内容解析出参数列表
	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		// The count is read as one unsigned byte, so at most 255 entries; a count of 0 leaves
		// paramInfos null rather than an empty array.
		short len = ByteData.decodeUnsigned(buffer.removeByte());
		if (len>0) {
			this.paramInfos = new ParamInfo[len];
			for (int i = 0; i < len; i++) {
				ParamInfo param = new ParamInfo();
				param.setParamID(ByteData.decodeUnsigned(buffer.removeInt()));
				// The length byte is read for every entry, but the fixed-width types ignore it and
				// read 2, 4, 1 or 6 bytes, so only the string, byte-array and custom paths depend
				// on it.
				short paramLength = ByteData.decodeUnsigned(buffer.removeByte());
				int type = getType(param.getParamID());
				if (type==WORD) {
					param.setValue(String.valueOf(ByteData.decodeUnsigned(buffer.removeShort())));
				} else if (type==DWORD) {
					param.setValue(String.valueOf(ByteData.decodeUnsigned(buffer.removeInt())));
				} else if (type==STRING) {
					param.setValue(buffer.removeString(paramLength, "GBK"));
				} else if (type==BYTE) {
					// A single byte is stored as a signed decimal string, so 0xFF is kept as "-1",
					// which Byte.parseByte accepts again when the entry is written back.
					param.setValue(String.valueOf(buffer.removeByte()));
				} else if (type==BYTES) {
					param.setValue(ByteData.toHexString(buffer.removeBytes(paramLength)));
				} else if (type==BCD) {
					// BCD values are always read as 6 bytes, while writing uses the length of
					// whatever encodeBCD returns.
					param.setValue(ByteData.decodeBCD(buffer.removeBytes(6)));
				} else {
					//CUSTOM自定义处理(其实还是默认Bytes型)
					param.setValue(ByteData.toHexString(buffer.removeBytes(paramLength)));
				}
				this.paramInfos[i] = param;
			}
		}
	}

	//由参数列表生成报文内容
	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		if (this.paramInfos == null || this.paramInfos.length == 0) 
		{
			bodyBuffer.appendByte((byte)0x00);
		}
		else 
		{
			// The entry count is cast to a byte, so arrays with more than 255 entries do not keep
			// their true count on the wire.
			bodyBuffer.appendByte((byte)this.paramInfos.length);
			for (int i = 0; i < this.paramInfos.length; i++) {
				ParamInfo param = this.paramInfos[i];
				bodyBuffer.appendInt(ByteData.encodeUnsigned(param.getParamID()));
				int type = getType(param.getParamID());
				if (type==WORD) {
					bodyBuffer.appendByte((byte)2);
					bodyBuffer.appendShort(ByteData.encodeUnsigned(Integer.parseInt(param.getValue())));
				} else if (type==DWORD) {
					bodyBuffer.appendByte((byte)4);
					// DWORD values are parsed as long so that unsigned values up to 4294967295 fit
					// before encoding.
					bodyBuffer.appendInt(ByteData.encodeUnsigned(Long.parseLong(param.getValue())));
				} else if (type==STRING) {
					String value = param.getValue();
					try {
						bodyBuffer.appendByte((byte)value.getBytes("GBK").length);
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
					bodyBuffer.appendString(value, "GBK");
				} else if (type==BYTE) {
					bodyBuffer.appendByte((byte)1);
					// The stored string must parse as a signed byte, -128..127, and it is widened
					// to short only to call encodeUnsigned.
					bodyBuffer.appendByte(ByteData.encodeUnsigned((short)Byte.parseByte(param.getValue())));
				} else if (type==BYTES) {
					byte[] value = ByteData.toBytes(param.getValue());
					bodyBuffer.appendByte((byte)value.length);
					bodyBuffer.appendBytes(value);
				}  else if (type==BCD) {
					byte[] bcdBytes = ByteData.encodeBCD(param.getValue());
					bodyBuffer.appendByte((byte)bcdBytes.length);
					bodyBuffer.appendBytes(bcdBytes);
				}  else {
					// Entries of custom type are written with a declared length of 0, and their
					// stored value is not used.
					bodyBuffer.appendByte((byte)NONE);
					bodyBuffer.appendZeroByte(0);
				}
			}
		}
		return bodyBuffer;
	}
	
	/**
	 * For example, 0x180 maps to BYTE, 0x181 and 0x182 map to DWORD, 0x183 maps to BCD, and any
	 * other ID, such as 0x184, maps to CUSTOM.
	 */
	private int getType(long paramID){
		if (paramID == 0x180) {
			return BYTE;
		}
		if (paramID == 0x181 || paramID == 0x182) {
			return DWORD;
		}
		if (paramID == 0x183) {
			return BCD;
		}
		return CUSTOM;
	}

	public ParamInfo[] getParamInfos() {
		return paramInfos;
	}

	public void setParamInfos(ParamInfo[] paramInfos) {
		this.paramInfos = paramInfos;
	}
}
