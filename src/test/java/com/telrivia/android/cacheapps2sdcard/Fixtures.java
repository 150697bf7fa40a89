/*
 * Provides the shared setup for the screen tests. It makes package folders under
 * CacheApps2SDCard/data/data beside the Movies folder and registers fake installed apps with
 * Robolectric's package manager. waitFor polls for background work, and tapRow clicks a list row
 * and returns whichever dialog the click opened.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: installed apps, card folders, waiting for background tasks, list taps. */
final class Fixtures {
    static final String DONATE = "com.telrivia.android.cacheapps2sdcard.donate";

    private Fixtures() {
    }

    /** The card folder that the screens derive from the Movies folder. */
    static File cardData() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getParentFile(), "CacheApps2SDCard/data/data");
    }

    static File folder(String path) {
        File folder = new File(cardData(), path);
        // mkdirs returns false when the folder already exists, so each path can be made only once
        // per test.
        assertTrue(folder.mkdirs());
        return folder;
    }

    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel becomes the row text the lists show, such as Notes.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A plain colour drawable gives every app an icon for the row views to load.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with short sleeps until the condition holds, for AsyncTasks. */
    static void waitFor(BooleanSupplier condition, long seconds) throws InterruptedException {
        // Polling every 50 ms, a 30 second limit allows about 600 tries before the timeout fails
        // the test.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    /** Taps a row and returns the dialog it opens. */
    static AlertDialog tapRow(ListView list, int position) {
        // The row id comes from getItemIdAtPosition, matching what the list's click listener
        // receives.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
