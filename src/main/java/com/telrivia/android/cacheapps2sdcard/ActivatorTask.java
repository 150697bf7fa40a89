/*
 * Runs the activator's bind process on a background thread. onPreExecute sets the "onprogress"
 * preference flag to 1, doInBackground calls runBindProcess(true), and onPostExecute stops the
 * activator service. Preferences are read once in the constructor and the same editor is reused.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

class ActivatorTask extends AsyncTask<String, String, String> {
	
	final CacheApps2SDCardActivator activator;
	SharedPreferences prefs;
	SharedPreferences.Editor edtr;

	ActivatorTask(CacheApps2SDCardActivator activator) {
		this.activator = activator;

        prefs = PreferenceManager.getDefaultSharedPreferences(activator);
        edtr = prefs.edit();
	}

	/**
	 * Any exception from the bind process is swallowed. The result is always null and
	 * onPostExecute still runs, so the service stops whether or not binding worked.
	 */
	public String runBindInBackground(String... uri) {
		try {
			activator.runBindProcess(true);
		} catch (Exception e) {
		}
		return null;
	}

    public void onTaskFinished(String result) {
    	super.onPostExecute(result);
    	// Stopping here ends the service after one pass of the bind process.
    	activator.stopSelf();
    }

    public void publishTaskProgress(String... progress) {
    	super.onProgressUpdate(progress);
    }


    @Override
    public String doInBackground(String... uri) {
        return runBindInBackground(uri);
    }

    @Override
    public void onPostExecute(String result) {
        onTaskFinished(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
		// OnProgressTimer clears this flag back to 0 when its countdown ends.
		edtr.putInt("onprogress", 1);
		CacheApps2SDCardActivator.applyEditor(edtr);
    }

    @Override
    public void onProgressUpdate(String... progress) {
        publishTaskProgress(progress);
    }

}
