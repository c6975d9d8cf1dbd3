/*
 * Describes one ECU parameter: how many bytes it takes in a data frame, their byte order, whether
 * it is signed, and the ratio, offset and decimal scale that turn the raw value into a reading.
 * EcuDataParser walks a list of these, each one consuming its bytes in turn, and compareTo sorts
 * such a list by seq.
 */
package com.torvodor.dtu.ecu;

/**
 * K协议或CAN协议下ECU数据配置信息实体
 */
public class EcuDataConfig implements Comparable<EcuDataConfig> {
	// 参数表中表字段名定义
	public String paramId;
	/**
	 * Defaults to K. EcuDataParser divides by ratio for K and multiplies by ratio for can.
	 */
	public String param_type = PARAM_TYPE_K;
	public String param_addr;
	public String param_cn;
	public String param_en;
	public int dataLen;
	/**
	 * Defaults to little-endian, which EcuDataParser reorders before reading the number.
	 */
	public String byteOrder = BYTE_ORDER_SMALL;
	/**
	 * The parser treats the raw value as signed two's-complement only when this is "1". Any other
	 * value, including null, means unsigned.
	 */
	public String hasSymbol;
	/**
	 * Offset added after ratio has been applied.
	 */
	public float partialValue;
	public float ratio;
	/**
	 * Number of decimal places kept when the parser rounds the result.
	 */
	public int scale;
	public int seq;
	public String unit;

	// 参数类型
	public final static String PARAM_TYPE_K = "K";
	public final static String PARAM_TYPE_CAN = "can";

	// 字节序：0小端，1：为大端
	public final static String BYTE_ORDER_SMALL = "0";
	public final static String BYTE_ORDER_BIG = "1";

	public String getParamId() {
		return paramId;
	}

	public void setParamId(String paramId) {
		this.paramId = paramId;
	}

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public String getByteOrder() {
		return byteOrder;
	}

	public void setByteOrder(String byteOrder) {
		this.byteOrder = byteOrder;
	}

	public String getHasSymbol() {
		return hasSymbol;
	}

	public void setHasSymbol(String hasSymbol) {
		this.hasSymbol = hasSymbol;
	}

	public String getParam_addr() {
		return param_addr;
	}

	public void setParam_addr(String param_addr) {
		this.param_addr = param_addr;
	}

	public String getParam_cn() {
		return param_cn;
	}

	public void setParam_cn(String param_cn) {
		this.param_cn = param_cn;
	}

	public String getParam_en() {
		return param_en;
	}

	public void setParam_en(String param_en) {
		this.param_en = param_en;
	}

	public float getPartialValue() {
		return partialValue;
	}

	public void setPartialValue(float partialValue) {
		this.partialValue = partialValue;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	/**
	 * Stores the int widened to float, the same as the float setter.
	 */
	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getParam_type() {
		return param_type;
	}

	public void setParam_type(String param_type) {
		this.param_type = param_type;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * 按照Seq顺序进行排列
	 */
	@Override
	public int compareTo(EcuDataConfig another) {
		// Sorts by seq in ascending order: seq 3 against 5 gives -1, and equal seq gives 0. A null
		// argument fails instanceof and gives -1.
		if (another instanceof EcuDataConfig) {
			return (this.getSeq() > another.getSeq()) ? 1 : ((this.getSeq() < another.getSeq()) ? -1 : 0);
		}
		return -1;
	}
}
