/*
 * Countdown that sets the "onprogress" preference flag back to 0 when it finishes. ActivatorTask
 * sets that flag to 1. Ticks do nothing.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

class OnProgressTimer extends CountDownTimer {
	
	final CacheApps2SDCardActivator activator;

	OnProgressTimer(CacheApps2SDCardActivator activator, long onProgressTimeout,
			long onProgressTimeoutIntv) {
		// The first value is the total countdown in milliseconds and the second is the tick
		// interval.
		super(onProgressTimeout, onProgressTimeoutIntv);
		this.activator = activator;
	}

	@Override
	public void onFinish() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activator);
		SharedPreferences.Editor edtr = prefs.edit();
		edtr.putInt("onprogress", 0);
		CacheApps2SDCardActivator.applyEditor(edtr);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
