/*
 * Checks the two card scanners against folders made under the card data path. BindScanner lists
 * every package folder, whatever it holds, while OnlyBindScanner lists only the packages that hold
 * an excludebind folder. Both screens' cacheRoot fields are set before load, so the scanners look
 * at the folders just made.
 */
package com.telrivia.android.cacheapps2sdcard;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card scanners behind the exclude list and the excluded-only list. */
@RunWith(RobolectricTestRunner.class)
public class BindScannerTest {

    @Test
    public void scannersListPackageFoldersAndExcludedPackages() {
        Fixtures.folder("com.a/cache");
        Fixtures.folder("com.a/excludebind");
        Fixtures.folder("com.ab/cache/images");
        // Three parent steps climb from CacheApps2SDCard/data/data back to the folder that holds
        // CacheApps2SDCard.
        String card = Fixtures.cardData().getParentFile().getParentFile().getParent();
        CacheApps2SDCardExcludeBind.cacheRoot = card;
        CacheApps2SDCardExcludeBindOnly.cacheRoot = card;

        BindScanner.load();
        List<String> all = new ArrayList<>();
        for (int id = 1; id <= BindScanner.entries.size(); id++) {
            all.add(BindScanner.findById(id).directoryName);
        }
        Collections.sort(all);
        assertEquals(List.of("com.a", "com.ab"), all);

        OnlyBindScanner.load();
        assertEquals(1, OnlyBindScanner.entries.size());
        assertEquals("com.a", OnlyBindScanner.findById(1).packageName);
    }
}
