/*
 * Checks the formatting helpers for byte sizes and download counts, and the SDK rule for whether
 * an app can be installed. formatSize keeps plain bytes below 1024 and otherwise shows one decimal
 * in KB or MB, for example 1536 gives 1.5 KB. formatNumber does the same at 1000 with K and M, and
 * returns text that isn't a number unchanged.
 */
package com.obroria.util;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The size, count and SDK rules the details screen shows its facts and buttons by. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void formatSizeSwitchesUnitAt1024() {
        assertEquals("0 B", AppUtils.formatSize(0));
        assertEquals("1023 B", AppUtils.formatSize(1023));
        assertEquals("1.0 KB", AppUtils.formatSize(1024));
        assertEquals("1.5 KB", AppUtils.formatSize(1536));
        assertEquals("1.0 MB", AppUtils.formatSize(1024 * 1024));
        assertEquals("4.5 MB", AppUtils.formatSize(4718592));
    }

    @Test
    public void formatNumberSwitchesUnitAt1000() {
        assertEquals("999", AppUtils.formatNumber("999"));
        assertEquals("1.0K", AppUtils.formatNumber("1000"));
        assertEquals("1.5K", AppUtils.formatNumber("1500"));
        assertEquals("1.0M", AppUtils.formatNumber("1000000"));
        assertEquals("2.3M", AppUtils.formatNumber("2300000"));
        assertEquals("many", AppUtils.formatNumber("many"));
    }

    @Test
    public void installableUpToTheDeviceSdk() {
        // A null minimum SDK counts as installable. Otherwise the minimum must not exceed the
        // device's SDK_INT, so SDK_INT itself passes and SDK_INT + 1 fails.
        assertTrue(DeviceInfo.isInstallable(null));
        assertTrue(DeviceInfo.isInstallable((long) Build.VERSION.SDK_INT));
        assertFalse(DeviceInfo.isInstallable(Build.VERSION.SDK_INT + 1L));
        assertFalse(DeviceInfo.isInstallable(99L));
    }
}
