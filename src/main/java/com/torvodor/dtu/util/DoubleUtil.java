/*
 * Reads a byte array as an unsigned integer with the first byte most significant, and rounds
 * doubles to a chosen number of decimal places.
 */
package com.torvodor.dtu.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DoubleUtil {

	public static double toDouble(byte[] b) {
		double d = 0.0d;
		try {
			// The bytes' hex text is parsed in base 16, so {0x01, 0x00} gives 256.0. An empty
			// array, or one whose value exceeds Long.MAX_VALUE, throws NumberFormatException and
			// the method returns 0.0.
			long num = Long.parseLong(ByteData.toHexString(b), 16);
			d = Double.parseDouble(num + "");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return d;
	}

	// 保留小数位数
	// 第一个参数为要转换的浮点数；第二个参数为要保留的小数点后的位数；
	// 第三个参数为指定舍入方式：HALF_UP表示向最近的数字舍入，如果与两个相邻数字的距离相等则向上舍入
	public static double round(double value, int scale, int roundingMode) {
		// new BigDecimal(double) keeps the exact binary value, so rounding acts on that value
		// rather than on the printed decimal; 2.675 is stored slightly below itself and rounds
		// HALF_UP to 2.67.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(scale, roundingMode);
		return bd.doubleValue();
	}

	// 保留2位小数,并四舍五入
	public static double toDoubleBy2(double num) {
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		double d = 0.0d;
		try {
			// DecimalFormat rounds HALF_EVEN by default; root-locale symbols keep '.' as the
			// decimal separator so the text parses.
			d = Double.parseDouble(df.format(num));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return d;
	}
}
