/*
 * Covers the settings screen. It fills its widgets from saved preferences, and the manual storage
 * override rebuilds the card path from the chosen type and prefix radio buttons. BACK asks for
 * confirmation before saving, and on Yes it also starts the activator. The tests also check that
 * the screen closes itself while a bind runs, and that an installed donate package changes the
 * banner and starts the licence check.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: the settings screen, the manual storage override, and save and exit. */
@RunWith(RobolectricTestRunner.class)
public class CacheApps2SDCardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Rebuilds the path the screen detects on its own, which is the parent of the public Movies
     * folder.
     */
    private String detectedCard() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getParentFile().getAbsolutePath();
    }

    /**
     * Reads a TextView's text by id, for the location lines and the donation banner.
     */
    private String text(CacheApps2SDCardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsScreenShowsDetectedCardAndSavedChoices() {
        // storagetype 7 and storageroot 13 check radioButton7 and radioButton13, and radioButton7
        // stays disabled because the override box starts unticked.
        prefs.edit().putInt("activate", 1).putInt("startup", 1).putInt("deletecache", 1)
                .putInt("storagetype", 7).putInt("storageroot", 13).commit();

        ActivityController<CacheApps2SDCardActivity> controller =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup();
        CacheApps2SDCardActivity activity = controller.get();

        assertEquals("\nSD Card: " + detectedCard(), text(activity, R.id.sdcardlocation));
        assertEquals("[ auto detect SDCard storage ]", text(activity, R.id.sdcardlocation2));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox2)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox4)).isEnabled());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox3)).isChecked());
        RadioButton sdcard1 = activity.findViewById(R.id.radioButton7);
        assertTrue(sdcard1.isChecked());
        assertFalse(sdcard1.isEnabled());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton13)).isChecked());
        assertEquals("FREE VERSION", text(activity, R.id.donation));

        // Leaving through pause and stop shows a toast reminding the user that only BACK saves.
        controller.pause().stop();
        assertEquals("Use BACK Button to Save\nand Execute new setting.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualOverrideBuildsThePathFromTypeAndPrefix() {
        CacheApps2SDCardActivity activity =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup().get();
        CheckBox override = activity.findViewById(R.id.checkBox5);

        // Ticking checkBox5 enables the radio buttons, and picking 7 then 13 gives
        // /storage/sdcard1. Unticking it goes back to the detected path and disables them again.
        override.performClick();
        assertTrue(activity.findViewById(R.id.radioButton7).isEnabled());
        activity.findViewById(R.id.radioButton7).performClick();
        activity.findViewById(R.id.radioButton13).performClick();
        assertEquals("\nSD Card: /storage/sdcard1", text(activity, R.id.sdcardlocation));
        assertEquals("[ manual override SDCard storage ]", text(activity, R.id.sdcardlocation2));

        override.performClick();
        assertEquals("\nSD Card: " + detectedCard(), text(activity, R.id.sdcardlocation));
        assertEquals("[ auto detect SDCard storage ]", text(activity, R.id.sdcardlocation2));
        assertFalse(activity.findViewById(R.id.radioButton7).isEnabled());
    }

    /** Presses BACK, answers the confirmation with the given button and closes the screen. */
    private AlertDialog backAndAnswer(int button) {
        ActivityController<CacheApps2SDCardActivity> controller =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup();
        CacheApps2SDCardActivity activity = controller.get();
        // Clicking checkBox2 turns startup on, so both answers have a change to save, and each
        // test then reads startup as 1.
        activity.findViewById(R.id.checkBox2).performClick();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please Confirm", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the answer run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        return dialog;
    }

    @Test
    public void backThenYesSavesAndStartsTheActivator() {
        backAndAnswer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, prefs.getInt("startup", 0));
        assertEquals(1, prefs.getInt("activator", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CacheApps2SDCardActivator.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backThenNoSavesAndStartsNothing() {
        backAndAnswer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(1, prefs.getInt("startup", 0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsScreenClosesWhileABindIsInProgress() {
        // Either processing or onprogress at 1 makes the screen finish at once with a toast, and
        // its destroy must leave activator at 0 so no second run starts.
        for (String flag : new String[] {"processing", "onprogress"}) {
            // clear() drops the flag left by the previous pass, so each pass tests one flag on its
            // own.
            prefs.edit().clear().putInt(flag, 1).commit();
            ActivityController<CacheApps2SDCardActivity> controller =
                    Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup();
            assertTrue(flag, controller.get().isFinishing());
            assertEquals("CacheApps2SD is binding process...", ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
            assertEquals(flag, 0, prefs.getInt("activator", 0));
        }
    }

    @Test
    public void backWarnsOfTheRestartOnlyWhenAnActivationWasTurnedOff() {
        // hasactivated 1 marks a bind already done, so with activate off BACK warns that a restart
        // is needed. Ticking checkBox1 turns activate on again and the warning goes away.
        prefs.edit().putInt("hasactivated", 1).commit();
        CacheApps2SDCardActivity activity =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("\nDeactivated. You need to restart the device to take effect!\n\nExecute new setting after Save and Exit?\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.findViewById(R.id.checkBox1).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("\nExecute new setting after Save and Exit?\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void licensedDonateVersionShowsTheBannerAndChecksTheLicence() {
        // Installing the donate package is enough to get the donate banner and to start the
        // licence service activator.
        Fixtures.install(Fixtures.DONATE, "CacheApps2SD Donate");
        CacheApps2SDCardActivity activity =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup().get();

        assertEquals("DONATE VERSION\n--- Thank you for your donation ---", text(activity, R.id.donation));
        assertEquals(CacheApps2SDCardLicenseServiceActivator.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
