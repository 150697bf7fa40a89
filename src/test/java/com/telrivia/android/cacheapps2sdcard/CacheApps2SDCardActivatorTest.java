/*
 * Drives the activator service to its end states. An activated run goes through the root shell,
 * marks the device rooted and activated, posts a success notification and stops itself. A
 * deactivated run stops without a shell. Destroy either opens the donate screen or raises the
 * update reminder, depending on saved counters. The onprogress flag reads 1 while the service
 * lives and 0 after destroy.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the bind process, through the su stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CacheApps2SDCardActivatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default shared preferences, the same store the service reads and writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void bindProcessActivatesThroughTheRootShellAndStopsItself() throws Exception {
        // activate 1 asks for the bind, and activator 1 is the value the settings screen saves
        // when Yes starts the service.
        prefs.edit().putInt("activate", 1).putInt("activator", 1).commit();

        ServiceController<CacheApps2SDCardActivator> controller =
                Robolectric.buildService(CacheApps2SDCardActivator.class).create().startCommand(0, 1);
        CacheApps2SDCardActivator activator = controller.get();
        assertEquals(1, prefs.getInt("onprogress", 0));
        // The work runs off the main thread, so the test polls until the service calls stopSelf,
        // allowing up to 60 seconds.
        Fixtures.waitFor(() -> shadowOf(activator).isStoppedBySelf(), 60);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Bind process successfully activated.\nTouch to configure.",
                shadowOf(shown).getContentText().toString());
        assertEquals("Cache Apps to SD (Free version).", shadowOf(shown).getContentTitle().toString());
        assertEquals(1, prefs.getInt("hasactivated", 0));
        assertEquals(1, prefs.getInt("isroot", 0));
        // processing goes back to 0 once the run ends, and the settings screen stops closing
        // itself only when it is 0.
        assertEquals(0, prefs.getInt("processing", 1));

        controller.destroy();
        assertEquals(0, prefs.getInt("onprogress", 1));
    }

    @Test
    public void deactivatedRunRunsNoShellAndKeepsItsNotificationWhenAsked() throws Exception {
        // With activate 0 and notification 1, the run skips the shell but keeps a foreground
        // notification with the disabled icon.
        prefs.edit().putInt("activate", 0).putInt("notification", 1).commit();

        CacheApps2SDCardActivator activator = Robolectric.buildService(CacheApps2SDCardActivator.class)
                .create().startCommand(0, 1).get();
        Fixtures.waitFor(() -> shadowOf(activator).isStoppedBySelf(), 60);

        Notification shown = shadowOf(activator).getLastForegroundNotification();
        assertEquals("Bind process not active/deactivated.\nTouch to configure.",
                shadowOf(shown).getContentText().toString());
        assertEquals(R.drawable.icon_ongoing_dis, shown.icon);
        assertEquals(0, prefs.getInt("isroot", 0));
        assertEquals(0, prefs.getInt("hasactivated", 0));
    }

    @Test
    public void endOfRunRemindsToDonateAndToUpdate() {
        // With pleasedonate at 6, destroy opens the donate screen and resets the counter to 1.
        prefs.edit().putInt("hasactivated", 1).putInt("pleasedonate", 6).commit();
        Robolectric.buildService(CacheApps2SDCardActivator.class).create().destroy();
        assertEquals(CacheApps2SDCardPleaseDonate.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("pleasedonate", 0));
        assertTrue(ShadowToast.showedToast("CacheApps2SD service has started"));

        // Once the donate package is installed, destroy instead moves pleaseupdate from 2 to 3,
        // shows the update toast and starts the licence check.
        Fixtures.install(Fixtures.DONATE, "CacheApps2SD Donate");
        prefs.edit().putInt("pleaseupdate", 2).commit();
        Robolectric.buildService(CacheApps2SDCardActivator.class).create().destroy();
        assertEquals(3, prefs.getInt("pleaseupdate", 0));
        assertTrue(ShadowToast.showedToast("New version of CacheApps2SD Donate\nis now available on Google Play store"));
        assertEquals(CacheApps2SDCardLicenseServiceActivator.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
