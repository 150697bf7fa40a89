/*
 * Runs root shell commands for the package chosen on the bind list, off the UI thread.
 * onPreExecute shows a non-cancelable progress dialog, and doInBackground runs the command set
 * that the activity's flags pick. onPostExecute dismisses the dialog, restarts the activity after
 * a removal, and clears selectedPackage and the exclude and re-enable flags. Every command set
 * goes through runRootCommands, which opens su, confirms uid 0 and only then writes the commands.
 * prepareExcludeDirs creates the excludebind marker folder that OnlyBindScanner looks for, and
 * applyBindCommands removes it.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs su shell commands off the UI thread behind a blocking progress dialog. The activity's
 * excludeRequested, reenableRequested and removeRequested flags pick the command sets.
 */
class RootCommandTask extends AsyncTask<String, String, String> {
	/**
	 * Shared state with the screen: the request flags, selectedPackage, shellPrefix, rootGranted
	 * and progressDialog are all read or written on this activity, so the caller sets them before
	 * execute.
	 */
	final CacheApps2SDCardExcludeBind activity;

	RootCommandTask(CacheApps2SDCardExcludeBind anActivity) {
		activity=anActivity;
	}

	/**
	 * Each flag is checked on its own, so several sets could run, in the order exclude, re-enable,
	 * remove. An exception ends only that set, and the result is always null.
	 */
	public String runInBackground(String... params) {
		if(activity.excludeRequested && activity.selectedPackage!="") {
			try {
				prepareExcludeDirs();
			} catch (final Exception e) {
			}
		}
		if(activity.reenableRequested && activity.selectedPackage!="") {
			try {
				applyBindCommands();
			} catch (final Exception e) {
			}
		}
		if(activity.removeRequested && activity.selectedPackage!="") {
			try {
				unbindCache();
			} catch (final Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * Builds the mkdir chain one level at a time, because plain mkdir needs an existing parent. It
	 * unmounts the cache twice, then creates the package folder and its excludebind marker.
	 */
	public void prepareExcludeDirs() {
		final String pkg = shellQuote(activity.selectedPackage);
		runRootCommands(new String[] 
				{activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard",
		        activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data",
		        activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data",
			    activity.shellPrefix + " umount /data/data/"+pkg+"/cache",
			    activity.shellPrefix + " umount /data/data/"+pkg+"/cache",
		        activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg,
		        activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/excludebind",
		        activity.shellPrefix + " sync;"});
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally: ab'c becomes 'ab'\''c'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Runs on the UI thread after the background work. It has to dismiss the dialog that
	 * onPreExecute showed, because the user cannot cancel that dialog.
	 */
	public void handleResult(String result) {
		super.onPostExecute(result);
		activity.setProgressBarIndeterminateVisibility(false);

		activity.progressDialog.dismiss();

		if(activity.removeRequested) {
			// Restart the activity without animation to refresh the list
		    final Intent intent = activity.getIntent();
		    // The intent is taken before finish, and transitions are zeroed around both finish and
		    // startActivity, so neither the exit nor the entry animates.
		    activity.overridePendingTransition(0, 0);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    activity.finish();

		    activity.overridePendingTransition(0, 0);
		    activity.startActivity(intent);
		}
		
		// Clearing these means the next task acts only on what the next click sets; each click
		// listener also assigns all three flags itself.
		activity.selectedPackage="";
		activity.excludeRequested=false;		
		activity.reenableRequested=false;		
	}
		
	/**
	 * Re-enables a package's cache. The branch taken depends on four stored ints and the package
	 * check. All three branches recreate the folder chain up to pkg/cache and delete the
	 * excludebind marker, so the package drops off OnlyBindScanner's list.
	 */
	public void applyBindCommands() {
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        final int activate = preference.getInt("activate", 0);
        final int hasactivate = preference.getInt("hasactivated", 0);
        final int activateA = preference.getInt("activateA", 0);
        final int hasactivateA = preference.getInt("hasactivatedA", 0);
        final String pkg = shellQuote(activity.selectedPackage);
		// Bind-mount the cache again only when activated and the package check fails
        if(activate==1 && hasactivate==1 
        		&& !CacheApps2SDCardExcludeBind.isPackageEnabled(activity,"com.telrivia.android.cacheapps2sdcard")) {
        	// With activateA and hasactivatedA both at 1, a second identical bind mount is
        	// stacked. This second layer matches the two umount lines in prepareExcludeDirs and
        	// unbindCache.
        	if(activateA==1 && hasactivateA==1) {
	            // Bind-mount twice, then remove the excludebind marker
					runRootCommands(new String[] 
			        		{activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard",
						     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data",
						     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data",
						     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg,
						     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/cache",
			        		 activity.shellPrefix + " mount -o bind " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/cache /data/data/"+pkg+"/cache",
			        		 activity.shellPrefix + " mount -o bind " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/cache /data/data/"+pkg+"/cache",
			        		 activity.shellPrefix + " rm -r "+ CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/excludebind",
			        		 activity.shellPrefix + " sync;"});
				
        	} else {
           	    // Bind-mount once, then remove the excludebind marker
				runRootCommands(new String[] 
		        		{activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard",
					     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data",
					     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data",
					     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg,
					     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/cache",
		        		 activity.shellPrefix + " mount -o bind " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/cache /data/data/"+pkg+"/cache",
		        		 activity.shellPrefix + " rm -r "+ CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/excludebind",
		        		 activity.shellPrefix + " sync;"});
			
        	}
        } else {  			
            // Prepare the cache folder and remove the excludebind marker without mounting
        	runRootCommands(new String[] 
	        		{activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard",
				     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data",
				     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data",
				     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg,
				     activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/cache",
	        		 activity.shellPrefix + " rm -r "+ CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg+"/excludebind",
	        		 activity.shellPrefix + " sync;"});
        	
        }
   	}
	
	/**
	 * Only passes the values to AsyncTask's default handler.
	 */
	public void reportProgress(String... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Drops up to two mount layers from the app's cache, then deletes the package's whole folder
	 * under cacheRoot, so BindScanner no longer lists it. handleResult restarts the screen when
	 * removeRequested is set.
	 */
	public void unbindCache() {
		final String pkg = shellQuote(activity.selectedPackage);
		runRootCommands(new String[] 
				{activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard",
		        activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data",
		        activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data",
			    activity.shellPrefix + " umount /data/data/"+pkg+"/cache",
			    activity.shellPrefix + " umount /data/data/"+pkg+"/cache",
	            activity.shellPrefix + " rm -r "+ CacheApps2SDCardExcludeBind.cacheRoot +"/CacheApps2SDCard/data/data/"+pkg,
		        activity.shellPrefix + " sync;"});
		 
	}
	
	/**
	 * Both attempts follow one pattern: reset the "isroot" and "processing" preferences, start su,
	 * send id, and write the commands only if the first reply line contains uid=0, e.g.
	 * "uid=0(root) gid=0(root)". Otherwise only exit is sent. Command results are never read, so a
	 * failing mkdir or umount does not stop the rest.
	 */
	public void runRootCommands(String[] commands) {
		// Initialize and save shared preference.
		Process process;
		try {
			// Resetting first means a denied or failed su leaves "isroot" at 0 and rootGranted
			// false, which triggers the Runtime.exec retry below.
			final SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putInt("isroot", 0);
			editor.putInt("processing", 0);
			CacheApps2SDCardExcludeBind.applyEdits(editor);
			activity.rootGranted=false;
			
		    process = new ProcessBuilder("su").start();
	        final DataOutputStream os = new DataOutputStream(process.getOutputStream());
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        os.writeBytes("id\n");
	        os.flush();
	        
	        // readLine blocks until su prints a line or closes its output; null means the shell
	        // ended without answering.
	        final String line = reader.readLine();
	        if (line != null && line.contains("uid=0")) {
				activity.rootGranted=true;
				editor.putInt("isroot", 1);
				editor.putInt("processing", 1);
				CacheApps2SDCardExcludeBind.applyEdits(editor);
		        for(final String tmpCmd : commands) {
		        	os.writeBytes(tmpCmd+"\n");
		        	os.flush();
		        } 
		    }
	        // exit ends the su shell so that waitFor can return; it is sent whether or not root
	        // was confirmed.
	        os.writeBytes("exit\n");
	        os.flush();
	        os.close();
	        
	        process.waitFor();
	        process.destroy();
	        editor.putInt("processing", 0);
	        CacheApps2SDCardExcludeBind.applyEdits(editor);
		} catch (IOException | InterruptedException ignored) {
		}
        
        // Retry with Runtime.exec when root was not obtained.
        if(!activity.rootGranted) {
	        // rootGranted becomes true only after uid=0 was seen, so this second attempt runs only
	        // when the first did not reach root.
	        try {
	        	final SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(activity).edit();
				editor.putInt("isroot", 0);
				editor.putInt("processing", 0);
				CacheApps2SDCardExcludeBind.applyEdits(editor);
				activity.rootGranted=false;
	        	
		        process = Runtime.getRuntime().exec("su");
		        final DataOutputStream os = new DataOutputStream(process.getOutputStream());
		        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        os.writeBytes("id\n");
		        os.flush();
		        
		        final String line = reader.readLine();
		        if (line != null && line.contains("uid=0")) {
					activity.rootGranted=true;
					editor.putInt("isroot", 1);
					editor.putInt("processing", 1);
					CacheApps2SDCardExcludeBind.applyEdits(editor);
			        for(String tmpCmd : commands) {
			        	os.writeBytes(tmpCmd+"\n");
		        		os.flush();
			        } 
			    }
		        os.writeBytes("exit\n");
		        os.flush();
		        os.close();
		        
		        process.waitFor();
		        process.destroy();
		        editor.putInt("processing", 0);
		        CacheApps2SDCardExcludeBind.applyEdits(editor);
			} catch (IOException | InterruptedException ignored) {
			}
		}
		// However the shell ended, "processing" returns to 0, so that later runs aren't skipped.
		CacheApps2SDCardExcludeBind.applyEdits(PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("processing", 0));
	}

	/**
	 * Runs on the worker thread and only delegates to runInBackground.
	 */
	@Override
	public String doInBackground(String... params) {
		return runInBackground(params);
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}

	/**
	 * Runs on the UI thread before the background work. The dialog is stored on the activity so
	 * that handleResult can dismiss it.
	 */
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		activity.setProgressBarIndeterminateVisibility(true);

		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setMessage("Please wait...");
		activity.progressDialog.setCancelable(false);

		activity.progressDialog.show();
	}
	
	@Override
	public void onProgressUpdate(String... values) {
		reportProgress(values);
	}
}
