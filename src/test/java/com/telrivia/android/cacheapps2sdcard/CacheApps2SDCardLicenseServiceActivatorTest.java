/*
 * Checks the licence activator against a licence service that always refuses. The refusal is saved
 * as licensecode 0. With ten exclusions already stored, the exclude list then keeps its limit and
 * turns away another package.
 */
package com.telrivia.android.cacheapps2sdcard;

import static com.telrivia.android.cacheapps2sdcard.Fixtures.DONATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.ListView;

import licence.RefusingLicenseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the licence check, against the stand-in licence service that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class CacheApps2SDCardLicenseServiceActivatorTest {

    @Test
    public void refusedLicenceIsStoredAndKeepsTheExclusionLimit() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Fixtures.install(DONATE, "CacheApps2SD Donate");
        // The bind intent targets the donate package's LicenseService, and Robolectric hands back
        // the refusing service's binder for that intent.
        Intent intent = new Intent(DONATE + ".LicenseService").setPackage(DONATE);
        IBinder binder = Robolectric.buildService(RefusingLicenseService.class).create().get().onBind(intent);
        // Registering the binder against this intent is what lets the activator's bindService
        // reach RefusingLicenseService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(DONATE, DONATE + ".LicenseService"), binder);

        Robolectric.buildService(CacheApps2SDCardLicenseServiceActivator.class).create();
        // Idling lets the bind and the service's reply run before licensecode is read.
        Fixtures.idle();
        assertEquals(0, prefs.getInt("licensecode", 1));

        Fixtures.install("com.example.notes", "Notes");
        Fixtures.folder("com.example.notes");
        // Ten entries with allowed at 10 sit exactly at the limit, so one more exclusion is
        // refused. An indexOf of -1 confirms that Notes never got added.
        prefs.edit().putString("excludebind", "[a0][a1][a2][a3][a4][a5][a6][a7][a8][a9]")
                .putInt("allowed", 10).commit();
        CacheApps2SDCardExcludeBind exclude =
                Robolectric.buildActivity(CacheApps2SDCardExcludeBind.class).setup().get();
        AlertDialog dialog = Fixtures.tapRow((ListView) exclude.findViewById(R.id.listView1), 0);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Maximum Exclude 10 Apps"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(10, prefs.getInt("allowed", 0));
        assertEquals(-1, prefs.getString("excludebind", "").indexOf("[com.example.notes]"));
    }
}
