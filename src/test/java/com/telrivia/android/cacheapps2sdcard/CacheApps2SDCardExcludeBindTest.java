/*
 * Exercises the exclude list and the excluded-only list against package folders under the card
 * data path. Rows for installed apps show the app's label in white and turn yellow once excluded.
 * Folders with no installed app show their package name in red. Confirming a row creates or
 * removes an excludebind folder in the background, updates the bracketed excludebind string and
 * the allowed count, and clears selectedPackage when it is done. Without the licence, excluding
 * stops at ten.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 to 8: the exclude list, removing an uninstalled app's folder, the excluded-only list. */
@RunWith(RobolectricTestRunner.class)
public class CacheApps2SDCardExcludeBindTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Row texts by position, with their colours. */
    private static Map<String, Integer> rows(ListView list, int textId, Map<String, Integer> positions) {
        // Each row view is built fresh through the adapter, so rows off screen count too. The
        // positions map is filled as a side result for tapRow.
        Map<String, Integer> colours = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            colours.put(text.getText().toString(), text.getCurrentTextColor());
            positions.put(text.getText().toString(), i);
        }
        return colours;
    }

    /** Opens the exclude list the way the app does: button2 on the settings screen. */
    private CacheApps2SDCardExcludeBind openExcludeList() {
        CacheApps2SDCardActivity settings =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup().get();
        // button2 on the settings screen starts the exclude list, and its intent is replayed so
        // the screen opens the way the app opens it.
        settings.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(CacheApps2SDCardExcludeBind.class, intent).setup().get();
    }

    @Test
    public void excludeListTogglesAnInstalledApp() throws Exception {
        Fixtures.install("com.example.notes", "Notes");
        File notes = Fixtures.folder("com.example.notes");
        // com.gone.app has a folder but no installed package, so it shows as a red row under its
        // package name.
        Fixtures.folder("com.gone.app/cache");
        CacheApps2SDCardExcludeBind activity = openExcludeList();
        ListView list = activity.findViewById(R.id.listView1);

        Map<String, Integer> positions = new HashMap<>();
        Map<String, Integer> colours = rows(list, R.id.textViewRL1, positions);
        assertEquals(2, colours.size());
        assertEquals(Color.WHITE, (int) colours.get("Notes"));
        assertEquals(Color.RED, (int) colours.get("com.gone.app"));

        AlertDialog dialog = Fixtures.tapRow(list, positions.get("Notes"));
        assertEquals("Exclude Bind Cache of this Notes?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File marker = new File(notes, "excludebind");
        // Excluding runs off the main thread, so the test waits for both the excludebind folder
        // and the cleared selectedPackage that ends the task.
        Fixtures.waitFor(() -> marker.isDirectory() && activity.selectedPackage.isEmpty(), 30);
        // Each excluded package is stored as [name] and allowed counts them, which gives one here.
        assertEquals("[com.example.notes]", prefs.getString("excludebind", ""));
        assertEquals(1, prefs.getInt("allowed", 0));
        assertEquals(Color.YELLOW, (int) rows(list, R.id.textViewRL1, positions).get("Notes"));

        dialog = Fixtures.tapRow(list, positions.get("Notes"));
        assertEquals("Re-enable Bind Cache of this Notes?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> !marker.exists() && activity.selectedPackage.isEmpty(), 30);
        // Re-enabling drops the bracketed entry, which leaves an empty string, and brings allowed
        // back to 0.
        assertEquals("", prefs.getString("excludebind", null));
        assertEquals(0, prefs.getInt("allowed", 1));

        // Excluding it again after its folder went from the card makes the folder anew.
        new File(notes, "cache").delete();
        // File.delete fails on a folder that still holds entries, so any cache child is removed
        // first.
        assertTrue(notes.delete());
        Fixtures.tapRow(list, positions.get("Notes")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> marker.isDirectory() && activity.selectedPackage.isEmpty(), 30);
    }

    @Test
    public void yesOnAnUninstalledAppRemovesItsFolderAndReopensTheList() throws Exception {
        // The parent step goes from the cache folder up to the package folder, which Yes should
        // delete entirely.
        File gone = Fixtures.folder("com.gone.app/cache").getParentFile();
        CacheApps2SDCardExcludeBind activity = openExcludeList();

        // With only one folder on the card, the uninstalled app is row 0.
        AlertDialog dialog = Fixtures.tapRow((ListView) activity.findViewById(R.id.listView1), 0);
        assertEquals("Do you want to remove this cache folder of uninstalled application com.gone.app?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After removing the folder, the screen finishes and starts itself again to rebuild the
        // list.
        Fixtures.waitFor(activity::isFinishing, 30);
        assertFalse(gone.exists());
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CacheApps2SDCardExcludeBind.class.getName(), reopened.getComponent().getClassName());
    }

    @Test
    public void excludedOnlyListReenablesAnApp() throws Exception {
        Fixtures.install("com.example.notes", "Notes");
        File marker = Fixtures.folder("com.example.notes/excludebind");
        // com.example.other has no excludebind folder, so the excluded-only list leaves it out.
        Fixtures.folder("com.example.other/cache");
        prefs.edit().putString("excludebind", "[com.example.notes]").putInt("allowed", 1).commit();
        // The exclude list opens first so that buttonRL1 can launch the excluded-only list through
        // the app's own intent.
        CacheApps2SDCardExcludeBind exclude = openExcludeList();

        exclude.findViewById(R.id.buttonRL1).performClick();
        Intent intent = shadowOf(exclude).getNextStartedActivity();
        CacheApps2SDCardExcludeBindOnly only =
                Robolectric.buildActivity(CacheApps2SDCardExcludeBindOnly.class, intent).setup().get();
        ListView list = only.findViewById(R.id.listView2);
        // A throwaway map is passed because positions are not needed with a single row.
        Map<String, Integer> colours = rows(list, R.id.textViewRL2, new HashMap<>());
        assertEquals(1, colours.size());
        assertEquals(Color.YELLOW, (int) colours.get("Notes"));

        AlertDialog dialog = Fixtures.tapRow(list, 0);
        assertEquals("Re-enable Bind Cache of this Notes?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> !marker.exists() && only.selectedPackage.isEmpty(), 30);
        assertEquals("", prefs.getString("excludebind", null));
        assertEquals(0, prefs.getInt("allowed", 1));

        // Excluding it again after its folder went from the card makes the folder anew.
        new File(marker.getParentFile(), "cache").delete();
        assertTrue(marker.getParentFile().delete());
        Fixtures.tapRow(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> marker.isDirectory() && only.selectedPackage.isEmpty(), 30);

        // buttonRL2 closes the excluded-only list.
        only.findViewById(R.id.buttonRL2).performClick();
        assertTrue(only.isFinishing());
    }

    @Test
    public void excludedOnlyListKeepsTheLimitOfTenWithoutTheLicence() {
        Fixtures.install("com.example.notes", "Notes");
        Fixtures.folder("com.example.notes/excludebind");
        // Ten bracketed entries with allowed at 10 put the list at the unlicensed limit. The
        // dialog therefore adds the donate notice, and Yes changes neither value.
        prefs.edit().putString("excludebind", "[a0][a1][a2][a3][a4][a5][a6][a7][a8][a9]")
                .putInt("allowed", 10).commit();
        CacheApps2SDCardExcludeBindOnly only =
                Robolectric.buildActivity(CacheApps2SDCardExcludeBindOnly.class).setup().get();

        AlertDialog dialog = Fixtures.tapRow((ListView) only.findViewById(R.id.listView2), 0);
        assertEquals("Exclude Bind Cache of this Notes?\n\nMaximum Exclude 10 Apps Bind Cache has reached. Please donate to unlock.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single idle is enough here, since no folder change is expected.
        Fixtures.idle();
        assertEquals(10, prefs.getInt("allowed", 0));
        assertEquals("[a0][a1][a2][a3][a4][a5][a6][a7][a8][a9]", prefs.getString("excludebind", ""));
    }
}
