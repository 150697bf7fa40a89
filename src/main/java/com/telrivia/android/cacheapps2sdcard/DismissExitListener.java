/*
 * Dialog button handler that marks the activator not to start on exit, flags the key event as
 * handled, and finishes the activity.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;

class DismissExitListener implements DialogInterface.OnClickListener {
	
	final CacheApps2SDCardActivity activity;

    DismissExitListener(CacheApps2SDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
		activity.startActivatorOnExit = false;
		activity.keyDownHandled = true;
		activity.finish();
	}
}
