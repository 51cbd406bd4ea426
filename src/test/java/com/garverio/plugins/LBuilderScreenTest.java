/*
 * Checks LBuilderScreen's setBrightness through the bridge: YES takes a wake lock and echoes YES,
 * any other value releases it, and an unknown action answers an error naming that action.
 */
package com.garverio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.garverio.app.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class LBuilderScreenTest extends AppTest {
    @Test
    public void yesKeepsScreenOnAndAnotherValueLetsGo() throws Exception {
        start();
        assertEquals("11 S01 cb sYES", exec("LBuilderScreen", "setBrightness", "[\"YES\"]"));
        // The lock taken by the YES call; the same object is checked again after NO.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("10 S01 cb sNO", exec("LBuilderScreen", "setBrightness", "[\"NO\"]"));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void unknownActionAnswersError() throws Exception {
        start();
        assertEquals("24 F09 cb serrorfunsetColor", exec("LBuilderScreen", "setColor", "[\"YES\"]"));
    }
}
