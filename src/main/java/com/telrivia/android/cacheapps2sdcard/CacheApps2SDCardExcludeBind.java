/*
 * Lists bind-cache entries found by BindScanner and lets the user exclude, re-enable or remove
 * them. Each onStart reads default shared preferences to set the static exclude count, donation
 * state and storage root. It then reloads BindScanner and fills the list with labels 1 to n. Taps
 * go to ExcludeItemClickListener, which reads those statics and writes this activity's request
 * flags and selectedPackage. The button opens CacheApps2SDCardExcludeBindOnly.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CacheApps2SDCardExcludeBind extends Activity implements View.OnClickListener {
    Button switchButton;
    ListView listView;
    ProgressDialog progressDialog;

    boolean rootGranted = false;
    boolean loaded = false;
    /**
     * onStart clears all three request flags. ExcludeConfirmListener sets removeRequested on its
     * own before starting a RootCommandTask.
     */
    boolean excludeRequested = false;
    boolean reenableRequested = false;
    boolean removeRequested = false;

    String moviesDir = Environment.getExternalStoragePublicDirectory(
    		Environment.DIRECTORY_MOVIES).toString();
    String parentDir = moviesDir;
    String lastPathSegment = "";
    String shellPrefix = "toolbox ";
    String selectedPackage = "";
    String dialogMessage = "";

    /**
     * These statics are read by ExcludeItemClickListener for the ten-app limit message. cacheRoot
     * keeps its value across instances and onStart calls.
     */
    static int excludeCount = 0;
    static boolean donated = false;
    static String cacheRoot = Environment.getExternalStorageDirectory()
    		.getAbsolutePath();

    
    /**
     * Looked up once when the class loads. Null means the Editor has no apply() method.
     */
    private static final Method applyMethod = lookupApplyMethod();
    private static Method lookupApplyMethod() {
        Method m = null;
        try {
            m = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            /* apply() not available; commit() is used instead */
        }
        return m;
    }
    // uses apply() where available, otherwise commit()
    public static void applyEdits( SharedPreferences.Editor e ) {
        // If apply() fails through reflection, control falls through and commit() writes the edits
        // instead.
        if( applyMethod != null )
            try { applyMethod.invoke( e ); return; }
            catch( InvocationTargetException ex ) { /* ignore */ }
            catch( IllegalAccessException ex ) { /* ignore */ }
        e.commit();
    }

	/**
	 * Returns true only when the package is found and its application is enabled. A missing
	 * package or any throwable gives false.
	 */
	public static boolean isPackageEnabled(Context context, String pkgName) {
		boolean isInstalled = false;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
			if (pi != null) {
				boolean enabled = pi.applicationInfo.enabled;
				if (enabled) {
					isInstalled = true;
				}
			}
		} catch (Throwable e) {
		}
		return isInstalled;
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRL1:
            {
        		// With CLEAR_TOP and SINGLE_TOP, an instance already in the task is reused and the
        		// activities above it are finished, rather than a new copy being stacked.
        		Intent excludeOnlyIntent = new Intent(this, CacheApps2SDCardExcludeBindOnly.class);
        		excludeOnlyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		excludeOnlyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		excludeOnlyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(excludeOnlyIntent);
        		break;
            }
        }
    }
    
    @Override
    public void onCreate( Bundle state ) {
        super.onCreate( state );
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.excludebind);
        setProgressBarIndeterminateVisibility(false);
        switchButton = (Button) findViewById(R.id.buttonRL1);
        switchButton.setOnClickListener(this);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    @SuppressLint("SdCardPath")
	@Override
    public void onStart() {
		super.onStart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int androidShell = preferences.getInt("androidshell", 1);
        int strg_override = preferences.getInt("manualoverride", 0);
        int strgopt = preferences.getInt("storagetype", 3);
        int strgroot = preferences.getInt("storageroot", 11);
        int lsncode = preferences.getInt("licensecode", 1);
        int exclude_limit_set = preferences.getInt("allowed", 0);
        int pervert_mode = preferences.getInt("pleaseupdate", 1);
        String existing_exclude = preferences.getString("excludebind","");
        
        // The stored "allowed" count applies only while some exclusion string exists. An empty
        // "excludebind" forces the count to 0.
        CacheApps2SDCardExcludeBind.excludeCount = exclude_limit_set;
        if (existing_exclude.equals("")) {
        	CacheApps2SDCardExcludeBind.excludeCount = 0;
        }
        
        // A "pleaseupdate" value above 10 forces lsncode to 0, which makes donated false below.
        if (pervert_mode > 10) {
        	lsncode = 0;
        }
        
    	// Both conditions are required, and donated is recomputed on every start.
    	if (isPackageEnabled(this, "com.telrivia.android.cacheapps2sdcard.donate") && lsncode == 1) {
    		CacheApps2SDCardExcludeBind.donated = true;
    	} else {
    		CacheApps2SDCardExcludeBind.donated = false;
    	}
    	
        // strip the last path segment of the Movies directory to get the storage root
        for (int g=1; moviesDir.charAt(moviesDir.length() - g) != '/'; g++) {
        	char get_char_main_dir = moviesDir.charAt(moviesDir.length() - g);
            // Characters are prepended while walking backward. For /storage/emulated/0/Movies the
            // loop stops at the last slash with lastPathSegment = Movies.
            lastPathSegment = get_char_main_dir + lastPathSegment;
        }
    	lastPathSegment = "/" + lastPathSegment;
    	// replaceAll takes "/Movies" as a regular expression and removes every match, so
    	// /storage/emulated/0/Movies becomes /storage/emulated/0.
    	parentDir = parentDir.replaceAll(lastPathSegment, "");
    	// The derived parent replaces cacheRoot only when the Movies path lacks the external
    	// storage path and the parent is non-empty.
    	if (moviesDir.contains(CacheApps2SDCardExcludeBind.cacheRoot) != true && parentDir.length() != 0) {
    		CacheApps2SDCardExcludeBind.cacheRoot = parentDir;
    	}

    	// Under manual override, storagetype picks a mount name and storageroot adds a prefix. For
    	// example, storagetype 7 with storageroot 13 gives /storage/sdcard1. An unlisted
    	// storagetype keeps the current root but still gets the prefix.
    	if (strg_override == 1) {
        	if (strgopt == 3) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/sdcard";
        	} else if (strgopt == 6) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/sdcard0";
        	} else if (strgopt == 7) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/sdcard1";
        	} else if (strgopt == 4) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/sdcard2";
        	} else if (strgopt == 1) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/extSdCard";
        	} else if (strgopt == 5) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/external_sd";
        	} else if (strgopt == 51) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/external_SD";
        	} else if (strgopt == 2) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/MicroSD";
        	}
        	if (strgroot == 11) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "" + CacheApps2SDCardExcludeBind.cacheRoot;
        	} else if (strgroot == 12) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/mnt" + CacheApps2SDCardExcludeBind.cacheRoot;
        	} else if (strgroot == 13) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/storage" + CacheApps2SDCardExcludeBind.cacheRoot;
        	} else if (strgroot == 14) {
        		CacheApps2SDCardExcludeBind.cacheRoot = "/sdcard" + CacheApps2SDCardExcludeBind.cacheRoot;
        	}
    	}
    	
        if (androidShell == 1) {
        	shellPrefix = "toolbox ";
        } else {
        	shellPrefix = "";
        }

        excludeRequested = false;
        reenableRequested = false;
        removeRequested = false;
        // The reload comes before the list size is read, so the row count matches the fresh scan.
        BindScanner.load();
        
    	listView = (ListView) findViewById(R.id.listView1);
    	String[] items = new String[BindScanner.entries.size()];
    	int i = 0;
    	while (i < items.length) {
    		// Labels are 1-based. ExcludeItemClickListener adds 1 to the tapped position to reach
    		// the same BindScanner id.
    		items[i] = Integer.toString(i + 1);
    		i++;
    	}
    	ExcludeBindAdapter adapter = new ExcludeBindAdapter(this, this, R.layout.rowlist, items);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(new ExcludeItemClickListener(this, adapter));
    }

}
