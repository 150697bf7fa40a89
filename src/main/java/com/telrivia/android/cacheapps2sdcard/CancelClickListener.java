/*
 * Negative-button handler for the remove-folder dialog. Clicking does nothing beyond the dialog's
 * own dismissal.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final ExcludeItemClickListener itemListener;

	CancelClickListener(ExcludeItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
