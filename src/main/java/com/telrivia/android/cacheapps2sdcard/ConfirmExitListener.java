/*
 * Dialog button handler that marks the activator to start on exit, flags the key event as handled,
 * and finishes the activity.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;

class ConfirmExitListener implements DialogInterface.OnClickListener {
	
	final CacheApps2SDCardActivity activity;

    ConfirmExitListener(CacheApps2SDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
		activity.startActivatorOnExit = true;
		activity.keyDownHandled = true;
		activity.finish();
	}
}
