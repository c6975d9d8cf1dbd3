/*
 * Decodes a raw ECU data frame into numeric readings, using the parameter list registered for an
 * ECU model. Parameters are taken in list order, and each one consumes its dataLen bytes from the
 * front of a single buffer. The list order must therefore match the frame's byte layout. The
 * configuration map is static and shared by every caller.
 */
package com.torvodor.dtu.ecu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;
import com.torvodor.dtu.util.DoubleUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class EcuDataParser {

	public static String LOG_TAG = EcuDataParser.class.getSimpleName();

	// 存放ECU下车数据配置
	private static HashMap<String, ArrayList<EcuDataConfig>> ecuConfigMap = new HashMap<String, ArrayList<EcuDataConfig>>();

	/**
	 * Returns the shared map itself, so changes made by a caller affect later parsing.
	 */
	public static HashMap<String, ArrayList<EcuDataConfig>> getConfigs() {
		return ecuConfigMap;
	}

	public static void setConfigs(
			HashMap<String, ArrayList<EcuDataConfig>> ecuConfigMap) {
		EcuDataParser.ecuConfigMap = ecuConfigMap;
	}

	/**
	 * 解析ECU数据
	 * @param ecuData
	 *            ECU数据体，hex字节数组形式传入
	 * @param ecuDataType
	 *            ECU数据体类型，"K"协议、"can"协议、或者"2"表示K协议和can协议下的参数均解析
	 * @param ecuVersion
	 *            ECU型号，用于选取对应的ECU数据配置
	 * @return 返回解析后的所有参数集合对应值对，其中key为分析后变量的id标识，value为ecu解析变量的数值；无对应配置时返回null
	 */
	public static HashMap<String, Double> parseEcuData(byte[] ecuData,
			String ecuDataType, String ecuVersion) {
		ByteBuffer buffer = new ByteBuffer(ecuData);
		ArrayList<EcuDataConfig> ecuConfigList = ecuConfigMap.get(ecuVersion);
		HashMap<String, Double> ecuResultMap = null;
		// Null is returned, not an empty map, when the model has no entry or an empty list.
		if (ecuConfigList != null && ecuConfigList.size() != 0) {
			ecuResultMap = new HashMap<String, Double>();
			int cnt = 0;
			for (EcuDataConfig config : ecuConfigList) {
				// Configs of another type are skipped without consuming bytes. A null ecuDataType
				// throws NullPointerException here, outside the try.
				if (!"2".equals(ecuDataType)
						&& !ecuDataType.equals(config.getParam_type())) {
					continue;
				}
				cnt++;
				LogUtils.d(LOG_TAG, cnt + "、开始解释变量[" + config.getParam_cn()
						+ "]...");
				try {
					int dataLen = config.getDataLen();
					byte[] bytes = buffer.removeBytes(dataLen);
					LogUtils.d(LOG_TAG,
							"变量[" + config.getParam_cn() + "]原始HEX串="
									+ (ByteData.toHexString(bytes)));
					// 如果字节序是小端，就先转成大端
					if (EcuDataConfig.BYTE_ORDER_SMALL.equals(config.getByteOrder())) {
						bytes = ByteBuffer.converPosition(bytes);
					}

					// 得到带符号的数值形式
					long valueL = Long.parseLong(ByteData.toHexString(bytes), 16);
					if ("1".equals(config.getHasSymbol())) {
						// Applies two's complement when the top bit is set. For dataLen 2, 0xFFFE
						// is 65534, which is at least 32768, so the value becomes 65534 - 65536 =
						// -2.
						if (valueL >= (1L << (dataLen * 8 - 1))) {
							valueL = valueL - (1L << (dataLen * 8));
						}
					}

					// 首先按照数据类型中，解析实际的数据型数值
					double result = 0;
					float ratio = config.getRatio();
					// With raw 200, ratio 0.5 and offset -40, K gives 200 / 0.5 - 40 = 360 and can
					// gives 200 * 0.5 - 40 = 60. Any other type leaves the result at 0.
					if (EcuDataConfig.PARAM_TYPE_K.equals(config.getParam_type())) {
						result = (valueL / ratio + config.getPartialValue());
					} else if (EcuDataConfig.PARAM_TYPE_CAN.equals(config.getParam_type())) {
						result = (valueL * ratio + config.getPartialValue());
					}
					// 对数据进行舍入处理，保留对应小数位，依据config.scale字段
					result = DoubleUtil.round(result, config.getScale(), 1);
					// A repeated paramId overwrites the earlier value.
					ecuResultMap.put(config.getParamId(), result);
					LogUtils.d(LOG_TAG, "变量[" + config.getParam_cn() + "]最终解释结果值="
							+ result + "\r\n");
				} catch (Exception e) {
					// Any failure, for example a hex string too large for a long, is printed and
					// that parameter is left out of the result. The loop then continues with the
					// next config.
					e.printStackTrace();
				}
			}
		}

		return ecuResultMap;
	}

}
