/*
 * Handles reply messages for the activator service by storing message.what 0 or 1 in the
 * licensecode preference. After any message, it schedules a StopServiceRunnable to run 100000 ms
 * later.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

@SuppressLint(value = { "HandlerLeak" })
class LicenseHandler extends Handler {
    final CacheApps2SDCardLicenseServiceActivator activator;

    LicenseHandler(final CacheApps2SDCardLicenseServiceActivator activator) {
        super();
        this.activator = activator;
    }

    @Override
    public void handleMessage(final Message message) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activator).edit();
        // Codes other than 0 and 1 leave licensecode unchanged but still schedule the delayed
        // stop.
        if (message.what == 0) {
            editor.putInt("licensecode", 0);
            CacheApps2SDCardLicenseServiceActivator.applyEdits(editor);
        }

        if (message.what == 1) {
            editor.putInt("licensecode", 1);
            CacheApps2SDCardLicenseServiceActivator.applyEdits(editor);
        }

        super.handleMessage(message);
        new Handler().postDelayed(new StopServiceRunnable(this), 100000);
    }
}
