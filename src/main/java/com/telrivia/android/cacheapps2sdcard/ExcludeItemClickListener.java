/*
 * Handles taps on the exclude list. It maps the tapped row to a BindScanner entry and tries to
 * resolve the entry's directory name as an installed package. When no label resolves, a dialog
 * offers to remove the cache folder through ExcludeConfirmListener. Otherwise a dialog offers to
 * exclude or re-enable the app, and ExcludeBindClickListener handles Yes.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

class ExcludeItemClickListener implements AdapterView.OnItemClickListener {
	
	final CacheApps2SDCardExcludeBind activity;
    private final ExcludeBindAdapter adapter;

	ExcludeItemClickListener(CacheApps2SDCardExcludeBind activity, ExcludeBindAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
    	 String appNameforExclude = null;
        // Rows are 0-based and BindScanner ids 1-based. Tapping the first row (position 0) looks
        // up id 1, matching the label "1".
        position = position + 1;
        Drawable icon = null;
        // The directory name is used as a package name. Any failure leaves appNameforExclude null,
        // and the icon too if the first call fails.
        try {
        	icon = activity.getPackageManager().getApplicationIcon(BindScanner.findById(position).directoryName);
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(BindScanner.findById(position).directoryName, 0);
            appNameforExclude = activity.getPackageManager().getApplicationLabel(appInfo).toString();
        } catch (Throwable e) {
        }
        // A null label is taken to mean the folder belongs to an app no longer installed.
        if (appNameforExclude == null) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
        	builder.setIcon(icon);
        	builder.setTitle("" + BindScanner.findById(position).directoryName);
            builder.setMessage("Do you want to remove this cache folder of uninstalled application " + BindScanner.findById(position).directoryName + "?");
            builder.setPositiveButton("Yes", new ExcludeConfirmListener(this, position, adapter));
            builder.setNegativeButton("No", new CancelClickListener(this));
            builder.show();
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setIcon(icon);
        	builder.setTitle("" + appNameforExclude);
        	
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String existing_exclude = prefs.getString("excludebind","");
            // The limit note is added once excludeCount reaches 10 without donation. For example,
            // a count of 10 gives 10 > 9 and shows it. The re-enable message below never includes
            // it.
            if (CacheApps2SDCardExcludeBind.excludeCount > 9 && CacheApps2SDCardExcludeBind.donated != true) {
            	activity.dialogMessage = "\n\nMaximum Exclude 10 Apps Bind Cache has reached. Please donate to unlock.";
            } else {
            	activity.dialogMessage = "";
            }
        	// Names are stored in brackets, so the check for "[com.a]" does not match a stored
        	// "[com.ab]".
        	if (existing_exclude.contains("[" + BindScanner.findById(position).directoryName + "]") != true) {
        		builder.setMessage("Exclude Bind Cache of this " + appNameforExclude + "?" + activity.dialogMessage);
        	} else {
        		builder.setMessage("Re-enable Bind Cache of this " + appNameforExclude + "?");
        	}
            builder.setPositiveButton("Yes", new ExcludeBindClickListener(this, position, adapter));
            builder.setNegativeButton("No", new EmptyClickListener(this));
            builder.show();
        }
    }
}
