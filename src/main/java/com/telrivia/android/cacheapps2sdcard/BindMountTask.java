/*
 * Runs root shell commands in the background that either unbind a selected app's cache directory
 * or bind a copy under cacheRoot over /data/data/<package>/cache, then clean up the activity's
 * state. onPreExecute shows a modal progress dialog, and doInBackground reads the activity's
 * excludeRequested and reenableRequested flags and selectedPackage. onPostExecute dismisses the
 * dialog and clears those fields. All shell work goes through runAsRoot, which opens su, checks
 * for uid 0 with id, then writes the commands and records isroot and processing in the default
 * SharedPreferences. The activity fields are shared with the UI thread, so they must be set before
 * execute, and this class resets them only in onPostExecute.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class BindMountTask extends AsyncTask<String, String, String> {
    /**
     * The owning activity supplies the selected package, both request flags, shellPrefix and the
     * progress dialog, and it is the Context used for preferences.
     */
    final CacheApps2SDCardExcludeBindOnly activity;

    BindMountTask(final CacheApps2SDCardExcludeBindOnly activity) {
        super();
        this.activity = activity;
    }

    /**
     * When both flags are set, exclusion runs before re-enabling. Exceptions from either step are
     * swallowed, so the task always returns null and onPostExecute still runs its cleanup.
     */
    public String processInBackground(final String... params) {
        if (this.activity.excludeRequested && this.activity.selectedPackage != "") {
            try {
                this.prepareUnmount();
            } catch (final Exception ignored) {
            }
        }

        if (this.activity.reenableRequested && this.activity.selectedPackage != "") {
            try {
                this.applyCacheBinding();
            } catch (final Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Builds the directory chain under cacheRoot one level at a time, because plain mkdir does not
     * create missing parents. It unmounts the cache bind mount twice, matching the branch of
     * applyCacheBinding that binds twice, so both stacked mounts are removed. Then it creates the
     * excludebind marker directory, which applyCacheBinding later deletes, and sync flushes the
     * changes to storage.
     */
    public void prepareUnmount() {
        this.runAsRoot(new String[]{this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard",
                this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data",
                this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data",
                this.activity.shellPrefix + " umount /data/data/" + this.activity.selectedPackage + "/cache", this.activity.shellPrefix + " umount /data/data/" + this.activity.selectedPackage + "/cache",
                this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage,
                this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                + "/excludebind", this.activity.shellPrefix + " sync;"});
    }

    /**
     * Runs on the UI thread after the background work. Clearing selectedPackage and both flags
     * means a later execute does nothing until the activity sets a package and a request again.
     */
    public void onTaskFinished(final String result) {
        super.onPostExecute(result);
        this.activity.setProgressBarIndeterminateVisibility(false);
        // progressDialog is assigned in onPreExecute, so it is non-null here whenever the task was
        // started through execute.
        this.activity.progressDialog.dismiss();
        this.activity.selectedPackage = "";
        this.activity.excludeRequested = false;
        this.activity.reenableRequested = false;
    }

    /**
     * Picks how many bind mounts to make from four preference flags and from whether
     * com.telrivia.android.cacheapps2sdcard is enabled. For example, activate=1 and hasactivated=1
     * with that package not enabled and activateA=0 takes the single-bind branch. Every branch
     * removes the excludebind marker left by prepareUnmount.
     */
    public void applyCacheBinding() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        final int activate = prefs.getInt("activate", 0);
        final int hasActivated = prefs.getInt("hasactivated", 0);
        final int activateA = prefs.getInt("activateA", 0);
        final int hasActivatedA = prefs.getInt("hasactivatedA", 0);
        // Missing keys read as 0, so this is false when the flags were never stored, and the outer
        // else branch only creates directories.
        if (activate == 1 && hasActivated == 1 && !CacheApps2SDCardExcludeBindOnly.isPackageEnabled(this.activity, "com.telrivia.android.cacheapps2sdcard")) {
            if (activateA == 1 && hasActivatedA == 1) {
                // Two identical bind mounts are layered on the same target, and prepareUnmount
                // issues two umount calls to remove both.
                this.runAsRoot(new String[]{this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard",
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data",
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data",
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage,
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                        + "/cache",
                        this.activity.shellPrefix + " mount -o bind " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/"
                        + this.activity.selectedPackage + "/cache /data/data/" + this.activity.selectedPackage + "/cache",
                        this.activity.shellPrefix + " mount -o bind " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/"
                        + this.activity.selectedPackage + "/cache /data/data/" + this.activity.selectedPackage + "/cache",
                        this.activity.shellPrefix + " rm -r " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                        + "/excludebind", this.activity.shellPrefix + " sync;"});
            } else {
                // A single bind mount of the cacheRoot copy onto the app's cache directory.
                this.runAsRoot(new String[]{this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard",
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data",
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data",
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage,
                        this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                        + "/cache",
                        this.activity.shellPrefix + " mount -o bind " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/"
                        + this.activity.selectedPackage + "/cache /data/data/" + this.activity.selectedPackage + "/cache",
                        this.activity.shellPrefix + " rm -r " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                        + "/excludebind", this.activity.shellPrefix + " sync;"});
            }
        } else {
            // No mount is made here: the directories are prepared and the marker removed, leaving
            // /data/data/<package>/cache unbound.
            this.runAsRoot(new String[]{this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard",
                    this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data",
                    this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data",
                    this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage,
                    this.activity.shellPrefix + " mkdir " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                    + "/cache",
                    this.activity.shellPrefix + " rm -r " + CacheApps2SDCardExcludeBindOnly.cacheRoot + "/CacheApps2SDCard/data/data/" + this.activity.selectedPackage
                    + "/excludebind", this.activity.shellPrefix + " sync;"});
        }
    }

    public void reportProgress(final String... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Starts su, sends id, and treats a first output line containing uid=0 as root. Only then are
     * the commands written, one per line with a flush after each, followed by exit and a wait for
     * the shell to end. isroot and processing are 1 while commands run, and processing drops back
     * to 0 afterward. If this attempt never sets rootGranted, the same sequence is repeated with
     * Runtime.exec.
     */
    public void runAsRoot(final String[] commands) {
        try {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
            // Both keys are reset before each attempt, so isroot=1 from an earlier run is not left
            // in place when su is refused.
            editor.putInt("isroot", 0);
            editor.putInt("processing", 0);
            CacheApps2SDCardExcludeBindOnly.applyEdits(editor);
            this.activity.rootGranted = false;
            final Process process = new ProcessBuilder("su").start();
            final DataOutputStream stream = new DataOutputStream(process.getOutputStream());
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stream.writeBytes("id\n");
            stream.flush();
            // readLine blocks until su prints a line or closes its output. If su exits without
            // printing, it returns null and no commands are sent.
            final String line = reader.readLine();
            if (line != null && line.contains("uid=0")) {
                this.activity.rootGranted = true;
                editor.putInt("isroot", 1);
                editor.putInt("processing", 1);
                CacheApps2SDCardExcludeBindOnly.applyEdits(editor);
                // All commands go to one shell session, so they run in order, and a failing
                // command does not stop the ones after it.
                for (final String command : commands) {
                    stream.writeBytes(command + "\n");
                    stream.flush();
                }
            }

            // exit is sent even without root, so the su process ends and waitFor can return.
            stream.writeBytes("exit\n");
            stream.flush();
            stream.close();
            // waitFor blocks until every queued command has finished, so processing is reset only
            // after the shell is done.
            process.waitFor();
            process.destroy();
            editor.putInt("processing", 0);
            CacheApps2SDCardExcludeBindOnly.applyEdits(editor);
        } catch (final IOException e) {
        } catch (final InterruptedException ex) {}

        // Retry through Runtime.exec when the first attempt did not obtain root
        if (!this.activity.rootGranted) {
            try {
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
                editor.putInt("isroot", 0);
                editor.putInt("processing", 0);
                CacheApps2SDCardExcludeBindOnly.applyEdits(editor);
                this.activity.rootGranted = false;
                final Process process = Runtime.getRuntime().exec("su");
                final DataOutputStream stream = new DataOutputStream(process.getOutputStream());
                final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                stream.writeBytes("id\n");
                stream.flush();
                final String line = reader.readLine();
                if (line != null && line.contains("uid=0")) {
                    this.activity.rootGranted = true;
                    editor.putInt("isroot", 1);
                    editor.putInt("processing", 1);
                    CacheApps2SDCardExcludeBindOnly.applyEdits(editor);
                    for (final String command : commands) {
                        stream.writeBytes(command + "\n");
                        stream.flush();
                    }
                }

                stream.writeBytes("exit\n");
                stream.flush();
                stream.close();
                process.waitFor();
                process.destroy();
                editor.putInt("processing", 0);
                CacheApps2SDCardExcludeBindOnly.applyEdits(editor);
            } catch (final IOException e) {
            } catch (final InterruptedException ex) {}
        }
        // However the shell ended, "processing" returns to 0, so that later runs aren't skipped.
        CacheApps2SDCardExcludeBindOnly.applyEdits(PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putInt("processing", 0));
    }
    
    @Override
	public String doInBackground(String... params) {
        // Runs on a worker thread. params is passed along, but processInBackground takes its
        // inputs from the activity fields instead.
        return this.processInBackground(params);
    }

	@Override
	public void onPostExecute(String result) {
		this.onTaskFinished(result);
	}
    
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		this.activity.setProgressBarIndeterminateVisibility(true);
        // A new dialog is created on every run. setCancelable(false) keeps the user from
        // dismissing it while root commands run, and onTaskFinished dismisses it.
        this.activity.progressDialog = (new ProgressDialog(this.activity));
        this.activity.progressDialog.setMessage("Please wait...");
        this.activity.progressDialog.setCancelable(false);
        this.activity.progressDialog.show();
	}
	
    @Override
	public void onProgressUpdate(String... values) {
		this.reportProgress(values);
	}

}
