/*
 * Sends BOOT_COMPLETED and checks what the receiver does. Every run flag left over from before the
 * reboot is reset to 0, and the activator starts only when startup is 1.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: start at boot. */
@RunWith(RobolectricTestRunner.class)
public class CacheApps2SDCardReceiverBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void boot(int startup) {
        // All five flags start at 1, and the loop reads them with a default of 1. A key that is
        // removed instead of set to 0 therefore fails as well.
        prefs.edit().putInt("startup", startup).putInt("activator", 1).putInt("hasactivated", 1)
                .putInt("processing", 1).putInt("failed", 1).putInt("onprogress", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver.
        Fixtures.idle();
        for (String flag : new String[] {"activator", "hasactivated", "processing", "failed", "onprogress"}) {
            assertEquals(flag, 0, prefs.getInt(flag, 1));
        }
    }

    @Test
    public void bootResetsTheRunFlagsAndStartsTheActivatorWhenAsked() {
        boot(1);
        assertEquals(CacheApps2SDCardActivator.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWithoutStartupStartsNothing() {
        boot(0);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
