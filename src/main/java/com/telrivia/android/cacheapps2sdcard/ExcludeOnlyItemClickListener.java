/*
 * Opens a Yes/No dialog when a row of the exclude-only list is tapped. It resolves the tapped
 * entry's app icon and label and words the question as exclude or re-enable, based on the
 * "excludebind" preference. The Yes button gets an ExcludeOnlyClickListener carrying the same
 * index, and No gets an EmptyOnlyClickListener.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

/** Listener for ListView Items Click */
class ExcludeOnlyItemClickListener implements AdapterView.OnItemClickListener {
	final CacheApps2SDCardExcludeBindOnly activity;
	private final OnlyBindAdapter adapter;
	
	ExcludeOnlyItemClickListener(CacheApps2SDCardExcludeBindOnly activity, OnlyBindAdapter adapter) {
		this.activity=activity;
		this.adapter=adapter;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	    // Row positions start at 0, while OnlyBindScanner numbers entries from 1, so row 0 maps to
	    // entry 1.
	    position=position+1;			
    	String sLabel = null;
        Drawable dIcon = null;
        try {
        	// Uses directoryName for the package lookups; OnlyBindScanner stores the same folder
        	// name in both fields.
        	dIcon=activity.getPackageManager().getApplicationIcon(OnlyBindScanner.findById(position).directoryName);
        	ApplicationInfo ai;
    		ai = activity.getPackageManager().getApplicationInfo(OnlyBindScanner.findById(position).directoryName, 0);
			sLabel = activity.getPackageManager().getApplicationLabel(ai).toString();
        } catch (Throwable t) {
        }
		
        // When no label resolves, for example because the app is uninstalled, no dialog is shown
        // and the tap does nothing.
        if (sLabel!=null) {
			AlertDialog.Builder alertDialogBuilderExcludeOnly = new AlertDialog.Builder(activity);
			alertDialogBuilderExcludeOnly.setIcon(dIcon);

			alertDialogBuilderExcludeOnly.setTitle("" + sLabel);

			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
			String excludeString = preference.getString("excludebind", "");

			// With excludeCount at 10 or more and no donation, a limit note is prepared; it is
			// appended only to the exclude question, matching the limit that the Yes handler
			// enforces.
			if (CacheApps2SDCardExcludeBindOnly.excludeCount>9&&!CacheApps2SDCardExcludeBindOnly.donated) {
				activity.dialogMessage="\n\nMaximum Exclude 10 Apps Bind Cache has reached. Please donate to unlock.";
			} else {
				activity.dialogMessage="";
			}

			if(!excludeString.contains("["+ OnlyBindScanner.findById(position).directoryName+"]")) {
				alertDialogBuilderExcludeOnly.setMessage("Exclude Bind Cache of this "+sLabel+"?"+activity.dialogMessage);
			} else {
				alertDialogBuilderExcludeOnly.setMessage("Re-enable Bind Cache of this "+sLabel+"?");
			}
			alertDialogBuilderExcludeOnly.setPositiveButton("Yes", new ExcludeOnlyClickListener(this, position, adapter));
			alertDialogBuilderExcludeOnly.setNegativeButton("No", new EmptyOnlyClickListener(this));
			alertDialogBuilderExcludeOnly.show();
        }
	}
}
