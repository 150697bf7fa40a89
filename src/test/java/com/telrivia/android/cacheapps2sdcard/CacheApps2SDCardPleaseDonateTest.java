/*
 * Follows the MENU key from the settings screen to the please-donate screen and on to the store.
 * The started intent is replayed to build the donate activity, and its button must start an
 * ACTION_VIEW for the donate package's market listing.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: please donate, from MENU on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheApps2SDCardPleaseDonateTest {

    @Test
    public void menuOpensThePleaseDonateScreen() {
        CacheApps2SDCardActivity settings =
                Robolectric.buildActivity(CacheApps2SDCardActivity.class).setup().get();
        // Calling onKeyDown directly sends MENU to the screen, which starts the donate activity.
        settings.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(CacheApps2SDCardPleaseDonate.class.getName(), intent.getComponent().getClassName());

        CacheApps2SDCardPleaseDonate donate =
                Robolectric.buildActivity(CacheApps2SDCardPleaseDonate.class, intent).setup().get();
        Button button = donate.findViewById(R.id.buttonPD1);
        assertEquals("Donate", button.getText().toString());
        button.performClick();
        // The store intent is read from the donate activity's own shadow, because that activity is
        // the one that started it.
        Intent store = shadowOf(donate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.telrivia.android.cacheapps2sdcard.donate", store.getDataString());
    }
}
