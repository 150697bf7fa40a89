/*
 * Connects the activator to a bound service through a Messenger. On connect it stores the
 * messenger, marks the activator bound, sends a message with what 777 and replyTo set to the
 * activator's replyMessenger, and schedules ServiceStopper for 200000 ms later.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class LicenseServiceConnection implements ServiceConnection {
    final CacheApps2SDCardLicenseServiceActivator activator;

    LicenseServiceConnection(final CacheApps2SDCardLicenseServiceActivator activator) {
        super();
        this.activator = activator;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        this.activator.messenger = new Messenger(binder);
        this.activator.bound = true;
        final Message message = Message.obtain(null, 777);
        try {
            message.replyTo = this.activator.replyMessenger;
            // A RemoteException here means the send failed; it is ignored, and the delayed stop is
            // still scheduled.
            this.activator.messenger.send(message);
        } catch (final RemoteException ignored) {
        }

        new Handler().postDelayed(new ServiceStopper(this), 200000);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Both fields are cleared together, so messenger and bound agree once the service goes
        // away.
        this.activator.messenger = null;
        this.activator.bound = false;
    }
}
