/*
 * Checks that SharedPreferencesUtil keys PIN try counts by both card id and role. The count set
 * for CARD-A role 1 reads back. Role 2 of the same card and role 1 of CARD-B read -1, the answer
 * when nothing is stored for that card and role.
 */
package com.ralvalor.multichip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {

    @Test
    public void pinTryCountIsKeptPerCardAndRole() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(SharedPreferencesUtil.setPinTryCount(context, "CARD-A", 1, 5));
        assertEquals(5, SharedPreferencesUtil.getPinTryCount(context, "CARD-A", 1));
        assertEquals(-1, SharedPreferencesUtil.getPinTryCount(context, "CARD-A", 2));
        assertEquals(-1, SharedPreferencesUtil.getPinTryCount(context, "CARD-B", 1));
    }
}
