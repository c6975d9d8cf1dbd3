/*
 * Unit tests for version comparison, masking, URL encoding and the network check.
 */
package com.prisaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void versionCompareIsNumericPerPart() {
        // versionCompare is true only when the first version is newer, comparing each
        // dot-separated part as a number: 10 beats 9, a shorter equal prefix is older, and an
        // empty string is never newer.
        assertTrue(Utils.versionCompare("1.10", "1.9"));
        assertTrue(Utils.versionCompare("2.0", "1.9.9"));
        assertFalse(Utils.versionCompare("1.2", "1.2"));
        assertFalse(Utils.versionCompare("1.2", "1.2.1"));
        assertFalse(Utils.versionCompare("", "1.0"));
    }

    @Test
    public void converStrWithSymbolMasksEachCharacterOfTheRange() {
        // Indexes 9 and 10 of the 11 digits are masked, so the end index 11 is exclusive.
        assertEquals("138001380**", Utils.converStrWithSymbol("13800138000", 9, 11, "*", true));
    }

    @Test
    public void urlEncoderPercentEncodesSpacesAndUtf8() throws Exception {
        // URLEncoder here is the package's own class, not java.net's: a space becomes %20, '+' and
        // '/' are escaped, 车 becomes its three UTF-8 bytes, and -._~ stay as they are.
        assertEquals("a%20b%2Bc%2F%E8%BD%A6-._~", URLEncoder.encode("a b+c/车-._~", "UTF-8"));
    }

    @Test
    public void networkUtilFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts with an active connected network; clearing it makes the check false.
        assertTrue(NetworkUtil.isConnectingInternet(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isConnectingInternet(context));
    }
}
