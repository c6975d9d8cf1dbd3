package com.prisavel.app.car.util;

/**
 * Whole numbers in Chinese numerals: 5 "五", 10 "十", 15 "十五", 23 "二十三", 105 "一百零五",
 * 1010 "一千零一十", 20000 "二万", -3 "负三".
 */
public class IntToCN {

    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] UNITS = {"", "十", "百", "千"};
    private static final String[] SECTIONS = {"", "万", "亿"};

    public static String intToZH(int number) {
        if (number == 0) {
            return DIGITS[0];
        }
        if (number < 0) {
            return "负" + intToZH(-(long) number);
        }
        return intToZH((long) number);
    }

    private static String intToZH(long number) {
        StringBuilder sb = new StringBuilder();
        boolean zeroPending = false;
        for (int s = SECTIONS.length - 1; s >= 0; s--) {
            long div = (long) Math.pow(10000, s);
            int section = (int) (number / div % 10000);
            if (section == 0) {
                zeroPending = sb.length() > 0;
                continue;
            }
            if (sb.length() > 0 && (zeroPending || section < 1000)) {
                sb.append(DIGITS[0]);
            }
            sb.append(sectionToZH(section, sb.length() == 0)).append(SECTIONS[s]);
            zeroPending = false;
        }
        return sb.toString();
    }

    /**
     * One group of four digits; a leading "一十" is said "十" only at the start of the number.
     */
    private static String sectionToZH(int section, boolean leading) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int u = 3; u >= 0; u--) {
            int digit = section / (int) Math.pow(10, u) % 10;
            if (digit == 0) {
                zero = sb.length() > 0;
                continue;
            }
            if (zero) {
                sb.append(DIGITS[0]);
                zero = false;
            }
            if (!(u == 1 && digit == 1 && sb.length() == 0 && leading)) {
                sb.append(DIGITS[digit]);
            }
            sb.append(UNITS[u]);
        }
        return sb.toString();
    }
}
