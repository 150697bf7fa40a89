/*
 * Handles the Yes button of the bind list's dialog. It toggles one folder's bracketed name in the
 * "excludebind" preference string and starts a RootCommandTask for that folder. Adding is allowed
 * only under the exclude limit or after donating, and the new count is stored under "allowed";
 * removing always goes through. The activity's flags and selectedPackage are set before execute,
 * because the task reads them on its worker thread.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ExcludeBindClickListener implements DialogInterface.OnClickListener {
	final ExcludeItemClickListener itemListener;
	private final ExcludeBindAdapter adapter;
	private final int position;
	
	ExcludeBindClickListener(ExcludeItemClickListener itemListener, int pos, ExcludeBindAdapter adapter) {
		this.itemListener=itemListener;
		position=pos;
		this.adapter=adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(itemListener.activity);
		SharedPreferences.Editor editor = preferences.edit();		// Allow editing SharedPreferences
		String excludeString=preferences.getString("excludebind", "");
	
		if(!excludeString.contains("["+BindScanner.findById(position).directoryName+"]")) {
			// Counts 0 through 9 pass, so the tenth exclusion is the last one accepted without
			// donating. At 10 nothing is stored and no task runs.
			if (CacheApps2SDCardExcludeBind.excludeCount<=9||CacheApps2SDCardExcludeBind.donated) {
				CacheApps2SDCardExcludeBind.excludeCount++;
				editor.putString("excludebind", excludeString+"["+BindScanner.findById(position).directoryName+"]");
				editor.putInt("allowed", CacheApps2SDCardExcludeBind.excludeCount); 
				// Apply the changes.
				CacheApps2SDCardExcludeBind
						.applyEdits(editor);
			
				// exclude List: Yes to Bind
				itemListener.activity.excludeRequested=true;
				// excludeRequested alone selects prepareExcludeDirs in RootCommandTask.
				itemListener.activity.reenableRequested=false;
				itemListener.activity.removeRequested=false; 
				itemListener.activity.selectedPackage=BindScanner.findById(position).directoryName;
				new RootCommandTask(itemListener.activity).execute(new String[0]);
			}
		} else {
			// replace drops every bracketed copy of the name, and the counter goes back down by
			// one.
			CacheApps2SDCardExcludeBind.excludeCount--;
			editor.putString("excludebind", excludeString.replace("["+BindScanner.findById(position).directoryName+"]", ""));
			editor.putInt("allowed", CacheApps2SDCardExcludeBind.excludeCount); 
			// Apply the changes.
			CacheApps2SDCardExcludeBind
					.applyEdits(editor);
			// exclude List: No to Bind
			itemListener.activity.excludeRequested=false;
			// reenableRequested alone selects applyBindCommands in RootCommandTask.
			itemListener.activity.reenableRequested=true;		
			itemListener.activity.removeRequested=false; 
			itemListener.activity.selectedPackage=BindScanner.findById(position).directoryName;
			new RootCommandTask(itemListener.activity).execute(new String[0]);
		}
		// Runs at once, before the task finishes, so the rows recolor from the preference edited
		// above.
		adapter.notifyDataSetChanged();	
	}
};
