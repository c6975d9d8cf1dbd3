/*
 * Small string helpers for zero padding and hex log output.
 */
package com.torvodor.dtu.util;

public class StringUtil {

	/**
	 * 在字符串前补0直到长度为length
	 */
	public static String addZoreBefore(String str, int length) {
		StringBuilder sb = new StringBuilder();
		// Pads to length: ("7", 3) gives "007"; a string already that long or longer comes back
		// unchanged.
		for (int i = str.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/**
	 * 十六进制字符串按字节用空格分开，每16字节一行，用于日志打印
	 */
	public static String formatForPrint(String hexString) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hexString.length(); i += 2) {
			if (i > 0) {
				// Every 32 hex characters, that is 16 bytes, start a new line: "0a1b2c" prints "0a
				// 1b 2c", and an odd last character stands alone.
				sb.append(i % 32 == 0 ? '\n' : ' ');
			}
			sb.append(hexString, i, Math.min(i + 2, hexString.length()));
		}
		return sb.toString();
	}
}
