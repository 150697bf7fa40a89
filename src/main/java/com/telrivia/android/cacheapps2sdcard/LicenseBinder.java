/*
 * Binder that keeps a reference to the activator service and passes every transaction to the
 * default Binder handling, so it adds no transaction codes of its own.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class LicenseBinder extends Binder {
    final CacheApps2SDCardLicenseServiceActivator activator;

    LicenseBinder(final CacheApps2SDCardLicenseServiceActivator activator) {
        super();
        this.activator = activator;
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            throws RemoteException {
        return super.onTransact(code, data, reply, flags);
    }
}
