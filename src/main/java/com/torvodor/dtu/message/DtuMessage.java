package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 *   这是消息接口规范,这里对具体消息的规范化进行抽象。
 * @see DtuMessageRoot：抽象类(超类)实现在子类中(继承)
 * 
 *
 */
public interface DtuMessage {
	
	/**
	 * 根据报文的字节和消息头的长度设置消息头和消息体的内容。
	 * @param buffer 报文的字节，先移除消息头，剩余部分作为消息体
	 * @param headerLength 消息头的长度
	 */
	void setMessage(ByteBuffer buffer,int headerLength);

	/**
	 * 获得消息的字节数组，包括消息头、消息体和校验码，并经过DTU转义。
	 */
	ByteBuffer getMessage();

	/**
	 * 获得消息的十六进制字符串
	 * @return 消息的十六进制字符串
	 */
	String getHexString();

	/**
	 * 设置消息的十六进制字符串
	 * @param hexString 消息的十六进制字符串
	 */
	void setHexString(String hexString);

	/**
	 * 判断校验码是否是正确的。
	 * @return 校验结果
	 */
	boolean isValid();
	
	/**
	 * 设置校验结果
	 * @param isValid 校验结果
	 */
	void setValid(boolean isValid);
	
	/**
	 * In DtuMessageRoot this reads the global setting, so the value passed to setEncrypted is not
	 * what is returned.
	 */
	boolean isEncrypted();
	
	void setEncrypted(boolean isEncrypted);

}
