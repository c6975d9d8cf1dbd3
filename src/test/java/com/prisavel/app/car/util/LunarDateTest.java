/*
 * Tests the lunar-date conversion and the Chinese-numeral formatting used to display it.
 */
package com.prisavel.app.car.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The weather page's lunar date: the conversion and the Chinese numerals it is shown in. */
public class LunarDateTest {

    @Test
    public void solarToLunarHandlesNewYearLeapMonthsAndTheYearBoundary() {
        // The result holds lunar year, month, day and a leap flag: 2024-02-10 is the first day of
        // lunar 2024, not a leap month.
        assertArrayEquals(new int[] {2024, 1, 1, 0}, LunarCalendar.solarToLunar(2024, 2, 10));
        // 2023-03-22 falls in the leap second month, so the flag is 1.
        assertArrayEquals(new int[] {2023, 2, 1, 1}, LunarCalendar.solarToLunar(2023, 3, 22));
        // Late January 2025 still belongs to lunar year 2024, month 12, day 29.
        assertArrayEquals(new int[] {2024, 12, 29, 0}, LunarCalendar.solarToLunar(2025, 1, 28));
    }

    @Test
    public void intToZHReadsTensAndZerosAsSpoken() {
        // Ten alone drops the leading one; 110 keeps it within the number, and each run of zeros
        // reads as a single 零 (1010, 100010000). Zero itself gives 零.
        assertEquals("十", IntToCN.intToZH(10));
        assertEquals("二十三", IntToCN.intToZH(23));
        assertEquals("一百一十", IntToCN.intToZH(110));
        assertEquals("一千零一十", IntToCN.intToZH(1010));
        assertEquals("一亿零一万", IntToCN.intToZH(100010000));
        assertEquals("零", IntToCN.intToZH(0));
    }
}
