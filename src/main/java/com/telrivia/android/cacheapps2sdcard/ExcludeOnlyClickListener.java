/*
 * Yes-button handler of the exclude-only dialog. It toggles the chosen folder's bracketed name in
 * the "excludebind" preference and updates CacheApps2SDCardExcludeBindOnly's static counter and
 * "allowed". It then starts a BindMountTask with the activity's flags set for either exclude or
 * re-enable. The entry comes from OnlyBindScanner by the 1-based index that the item listener
 * passed in.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ExcludeOnlyClickListener implements DialogInterface.OnClickListener {
	final ExcludeOnlyItemClickListener parent;
	private final OnlyBindAdapter adapter;
	private final int position;
	
	ExcludeOnlyClickListener(ExcludeOnlyItemClickListener itemListener, int pos, OnlyBindAdapter adapter) {
		parent=itemListener;
		position=pos;
		this.adapter=adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(parent.activity);
		SharedPreferences.Editor editor = preference.edit();		// Allow editing SharedPreferences
		String excludeString = preference.getString("excludebind", "");
	
		if(!excludeString.contains("["+ OnlyBindScanner.findById(position).directoryName+"]")) {
			// excludeCount values 0 to 9 are accepted, so without donating, the click that would
			// make an eleventh exclusion stores nothing and starts no task.
			if (CacheApps2SDCardExcludeBindOnly.excludeCount<=9||CacheApps2SDCardExcludeBindOnly.donated) {
				CacheApps2SDCardExcludeBindOnly.excludeCount++;
				editor.putString("excludebind", excludeString+"["+ OnlyBindScanner.findById(position).directoryName+"]");
				editor.putInt("allowed", CacheApps2SDCardExcludeBindOnly.excludeCount); 
				// Apply the changes.
				CacheApps2SDCardExcludeBindOnly
						.applyEdits(editor);
			
				// exclude List: Yes to Bind
				parent.activity.excludeRequested=true;
				// Unlike ExcludeBindClickListener's screen, this one has no removeRequested flag.
				parent.activity.reenableRequested=false;
				parent.activity.selectedPackage= OnlyBindScanner.findById(position).directoryName;
				(new BindMountTask(parent.activity)).execute(new String[0]);
			}
		} else {
			CacheApps2SDCardExcludeBindOnly.excludeCount--;
			// Removal always proceeds, whatever the count or donation state.
			editor.putString("excludebind", excludeString.replace("["+ OnlyBindScanner.findById(position).directoryName+"]", ""));
			editor.putInt("allowed", CacheApps2SDCardExcludeBindOnly.excludeCount); 
			// Apply the changes.
			CacheApps2SDCardExcludeBindOnly
					.applyEdits(editor);
			// exclude List: No to Bind
			parent.activity.excludeRequested=false;
			parent.activity.reenableRequested=true;			
			parent.activity.selectedPackage= OnlyBindScanner.findById(position).directoryName;
			(new BindMountTask(parent.activity)).execute(new String[0]);
		}
		// Called before BindMountTask completes, so the rows recolor straight from the updated
		// preference.
		adapter.notifyDataSetChanged();	
	}
};
