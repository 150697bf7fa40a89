/*
 * The "No" handler of the exclude-only dialog: onClick is empty, so the button merely closes the
 * dialog.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;

class EmptyOnlyClickListener implements DialogInterface.OnClickListener {
	final ExcludeOnlyItemClickListener parent;
	
	EmptyOnlyClickListener(ExcludeOnlyItemClickListener itemListener) {
		parent=itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
};
