/*
 * Yes-button handler for removing a cache folder left by an uninstalled app. It sets only the
 * remove flag, stores the entry's folder name as selectedPackage, and starts a RootCommandTask.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;

class ExcludeConfirmListener implements DialogInterface.OnClickListener {

	final ExcludeItemClickListener itemListener;
    private final int position;
    private final ExcludeBindAdapter adapter;

    ExcludeConfirmListener(ExcludeItemClickListener itemListener, int pos, ExcludeBindAdapter adapter) {
        this.itemListener = itemListener;
        position = pos;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    	itemListener.activity.excludeRequested = false;
        itemListener.activity.reenableRequested = false;
        itemListener.activity.removeRequested = true;
    	// position is already 1-based here, since ExcludeItemClickListener adds 1 before creating
    	// this listener.
    	itemListener.activity.selectedPackage = BindScanner.findById(position).directoryName;
    	new RootCommandTask(itemListener.activity).execute(new String[0]);
    	// This refresh runs right after execute returns, before the background task has finished.
    	adapter.notifyDataSetChanged();
    }
}
