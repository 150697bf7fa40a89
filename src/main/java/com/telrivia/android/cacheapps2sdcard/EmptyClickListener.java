/*
 * A dialog button handler whose onClick is empty, so pressing its button only closes the dialog.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
	final ExcludeItemClickListener owner;
	
	EmptyClickListener(ExcludeItemClickListener itemListener) {
		owner=itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
};
