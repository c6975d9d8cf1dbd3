/*
 * Checks input strings: a phone number must fit a fixed eleven-digit pattern, and isPwdcorrect
 * rejects a password whose characters are all the same (equalStr) or whose digits run in steps of
 * one, up or down (isOrderNumeric).
 */
package com.prisavel.app.car.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {

    /**
     * Anchored regex: a 1 then exactly ten more digits. isTelCorrect compiles it anew on each
     * call.
     */
    private static String compile="^1\\d{10}$";

    /**
     * 判断手机号是否正确
     * @param telnum 手机号码
     * @return 正确返回true 错误返回 false
     */
    public static boolean isTelCorrect(String telnum){
        Pattern pattern=Pattern.compile(compile);
        Matcher matcher=pattern.matcher(telnum);
        return matcher.matches();
    }
    /**
     * 判断密码是否合法
     * @param pwd 需要判断的参数
     * @return true 合法 false 不合法
     */
    public static boolean isPwdcorrect(String pwd){
        Log.i("numberutils",(!equalStr(pwd) && !isOrderNumeric(pwd))+"");
        return !equalStr(pwd) && !isOrderNumeric(pwd);
    }
    /**
     * 判断是否是相同的字符和字符串
     * @param numOrStr 需要判断的参数
     * @return true 符合 false 不符合
     */
    public static boolean equalStr(String numOrStr){
        // Compares each character with the first one. The string must be non-empty, because
        // charAt(0) throws on empty input.
        char str=numOrStr.charAt(0);
        for (int i=0;i<numOrStr.length();i++) {
            if(str != numOrStr.charAt(i)){

                return  false;
            }
        }
        return true;
    }
    /**
     * 判是否是顺序的数字字符串（递增或递减）
     * @param numOrStr 需要判断的参数
     * @return true 符合 false 不符合
     */
    public static boolean isOrderNumeric(String numOrStr){

        // flag ends true only after a pass in which every neighbour step fits. A string with any
        // non-digit returns false. An empty or one-digit string never reaches the step check and
        // also returns false.
        boolean flag = false;

        boolean isNum = true;

        int length=numOrStr.length();

        for(int i=0;i<numOrStr.length();++i){

            if(!Character.isDigit(numOrStr.charAt(i)))

            {isNum=false; break;}

        }

        if(isNum){
            for (int i = 0; i < length; i++) {
                if (i>0) {//从第二位开始分析
                    int is=Integer.parseInt(numOrStr.charAt(i)+"");
                    int oi=Integer.parseInt(numOrStr.charAt(i - 1)+"");
                    // Ascending pass: for "1234" flag stays true. The first mismatch resets flag
                    // to false, which lets the descending pass run. So "4321" fails here at "3"
                    // and then passes below, while "1243" fails both passes.
                    if(is==oi+1){
                        flag=true;
                    }else {
                        flag=false;
                        break;
                       }
                }
            }
        }
        if(isNum && !flag){
            for (int i = 0; i < length; i++) {
                if (i>0) {
                    int is=Integer.parseInt(numOrStr.charAt(i)+"");
                    int oi=Integer.parseInt(numOrStr.charAt(i - 1)+"");
                    if(is==oi-1){
                        flag=true;
                    }else {
                        flag=false;
                        break;
                    }
                }
            }
        }
        return flag;
    }

}
