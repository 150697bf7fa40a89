/*
 * Runnable that, when posted, stops the activator service reached through the connection, giving
 * the delayed shutdown after connecting.
 */
package com.telrivia.android.cacheapps2sdcard;

class ServiceStopper implements Runnable {
    final LicenseServiceConnection connection;

    ServiceStopper(final LicenseServiceConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        this.connection.activator.stopSelf();
    }
}
