/*
 * Binder returned to clients of the activator service. It holds that service and leaves every
 * transaction to the default Binder handling.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class ActivatorBinder extends Binder {
	
	final CacheApps2SDCardActivator activator;

	ActivatorBinder(CacheApps2SDCardActivator activator) {
		this.activator = activator;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	throws RemoteException {
		// No transaction codes are handled here, so every code falls through to Binder's default
		// behaviour.
		return super.onTransact(code, data, reply, flags);
	}

}
