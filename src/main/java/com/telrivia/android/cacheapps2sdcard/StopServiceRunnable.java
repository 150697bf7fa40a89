/*
 * Runnable that stops the activator service reached through the given LicenseHandler.
 */
package com.telrivia.android.cacheapps2sdcard;

class StopServiceRunnable implements Runnable {
	
	final LicenseHandler owner;

	StopServiceRunnable(LicenseHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.activator.stopSelf();
	}

}
