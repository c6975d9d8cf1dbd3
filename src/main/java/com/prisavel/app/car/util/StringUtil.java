package com.prisavel.app.car.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * Description:获取str中的数字串 <br>
	 * @param str 含有数字的字符串
	 * @return 数字数组
	 */
	public static String[] getNumberString(String str){
		String [] array1 = null;
		if(TextUtils.isEmpty(str)){
			return array1;
		}
		else{
			Pattern p = Pattern.compile("\\D+");
			array1 = p.split(str);
		}		
		return array1;
	}
	
	/**
	 * Description:获取显示字符串,为空时显示空字符串 <br>
	 */
	public static String getShowStringNotNull(String str){
		if(TextUtils.isEmpty(str)){
			return "";
		}else{
			return str;
		}
	}
}
