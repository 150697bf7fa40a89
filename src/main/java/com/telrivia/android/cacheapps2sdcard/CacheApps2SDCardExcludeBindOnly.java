/*
 * Companion to CacheApps2SDCardExcludeBind. It lists entries from OnlyBindScanner, passes taps to
 * ExcludeOnlyItemClickListener, and finishes when its button is pressed. Each onStart repeats the
 * exclude screen's preference reading but writes this class's own statics: excludeCount, donated
 * and cacheRoot. It then reloads OnlyBindScanner, fills the list with labels 1 to n, and clears
 * both request flags before installing the adapter.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class CacheApps2SDCardExcludeBindOnly extends Activity implements View.OnClickListener {
    Button closeButton;
    ListView listView;
    ProgressDialog progressDialog;

    boolean rootGranted = false;
    boolean loaded = false;
    /**
     * Only exclude and re-enable flags exist here. This screen has no remove request.
     */
    boolean excludeRequested = false;
    boolean reenableRequested = false;

    /**
     * Evaluated per instance at construction. onStart derives parentDir and lastPathSegment from
     * it.
     */
    String moviesDir = Environment.getExternalStoragePublicDirectory(
    		Environment.DIRECTORY_MOVIES).toString();
    String parentDir = moviesDir;
    String lastPathSegment = "";
    String shellPrefix = "toolbox ";
    String selectedPackage = "";
    String dialogMessage = "";

    /**
     * These statics belong to this class, separate from the same-named fields of
     * CacheApps2SDCardExcludeBind. cacheRoot persists between onStart calls.
     */
    static int excludeCount = 0;
    static boolean donated = false;
    static String cacheRoot = Environment.getExternalStorageDirectory()
    		.getAbsolutePath();

    
    /**
     * Resolved once at class load. It stays null when Editor lacks apply(), and applyEdits then
     * uses commit().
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
        // A reflective failure of apply() is ignored and the edits are committed instead.
        if( applyMethod != null )
            try { applyMethod.invoke( e ); return; }
            catch( InvocationTargetException ex ) { /* ignore */ }
            catch( IllegalAccessException ex ) { /* ignore */ }
        e.commit();
    }

	/**
	 * Gives true only for an installed, enabled package. Any throwable from the lookup gives
	 * false.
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
	        case R.id.buttonRL2:
	        {
	    		// The close button just finishes this screen, returning to whatever started it.
	    		finish();
	    		break;
	        }
        }
    }
    
    @Override
    public void onCreate( Bundle state ) {
        super.onCreate( state );
		// This must precede setContentView, or the feature request is rejected.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.excludebind2);
        setProgressBarIndeterminateVisibility(false);
        closeButton = (Button) findViewById(R.id.buttonRL2);
        closeButton.setOnClickListener(this);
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
        
        // The count from "allowed" is zeroed when "excludebind" is the empty string.
        CacheApps2SDCardExcludeBindOnly.excludeCount = exclude_limit_set;
        if (existing_exclude.equals("")) {
        	CacheApps2SDCardExcludeBindOnly.excludeCount = 0;
        }
        
        // Values of "pleaseupdate" above 10 force lsncode to 0, so donated ends up false.
        if (pervert_mode > 10) {
        	lsncode = 0;
        }
        
    	// donated is true only with the donate package enabled and lsncode equal to 1.
    	if (isPackageEnabled(this, "com.telrivia.android.cacheapps2sdcard.donate") && lsncode == 1) {
    		CacheApps2SDCardExcludeBindOnly.donated = true;
    	} else {
    		CacheApps2SDCardExcludeBindOnly.donated = false;
    	}
    	
        // strip the last path segment of the Movies directory to get the storage root
        for (int g=1; moviesDir.charAt(moviesDir.length() - g) != '/'; g++) {
        	char get_char_main_dir = moviesDir.charAt(moviesDir.length() - g);
            // Walking back from the end, for /storage/emulated/0/Movies the collected segment is
            // Movies once the last slash is reached.
            lastPathSegment = get_char_main_dir + lastPathSegment;
        }
    	lastPathSegment = "/" + lastPathSegment;
    	// "/Movies" is used as a regex and every match is removed, leaving /storage/emulated/0 for
    	// that example.
    	parentDir = parentDir.replaceAll(lastPathSegment, "");
    	// cacheRoot switches to the derived parent only if the Movies path does not contain it and
    	// the parent is non-empty.
    	if (moviesDir.contains(CacheApps2SDCardExcludeBindOnly.cacheRoot) != true && parentDir.length() != 0) {
    		CacheApps2SDCardExcludeBindOnly.cacheRoot = parentDir;
    	}
    	
    	// storagetype selects the mount name and storageroot the prefix. For example, storagetype
    	// 4 with storageroot 12 gives /mnt/sdcard2, and storageroot 11 adds nothing.
    	if (strg_override == 1) {
        	if (strgopt == 3) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/sdcard";
        	} else if (strgopt == 6) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/sdcard0";
        	} else if (strgopt == 7) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/sdcard1";
        	} else if (strgopt == 4) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/sdcard2";
        	} else if (strgopt == 1) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/extSdCard";
        	} else if (strgopt == 5) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/external_sd";
        	} else if (strgopt == 51) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/external_SD";
        	} else if (strgopt == 2) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/MicroSD";
        	}
        	if (strgroot == 11) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "" + CacheApps2SDCardExcludeBindOnly.cacheRoot;
        	} else if (strgroot == 12) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/mnt" + CacheApps2SDCardExcludeBindOnly.cacheRoot;
        	} else if (strgroot == 13) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/storage" + CacheApps2SDCardExcludeBindOnly.cacheRoot;
        	} else if (strgroot == 14) {
        		CacheApps2SDCardExcludeBindOnly.cacheRoot = "/sdcard" + CacheApps2SDCardExcludeBindOnly.cacheRoot;
        	}
    	}

        if (androidShell == 1) {
        	shellPrefix = "toolbox ";
        } else {
        	shellPrefix = "";
        }
        
        // The reload happens before reading entries.size(), so the list matches the latest scan.
        OnlyBindScanner.load();
        
    	listView = (ListView) findViewById(R.id.listView2);
    	String[] items2 = new String[OnlyBindScanner.entries.size()];
    	int i = 0;
    	while (i < items2.length) {
    		// Labels run from 1 to n, one per OnlyBindScanner entry.
    		items2[i] = Integer.toString(i + 1);
    		i++;
    	}
        excludeRequested = false;
        reenableRequested = false;
    	OnlyBindAdapter adapter2 = new OnlyBindAdapter(this, this, R.layout.rowlist2, items2);
    	listView.setAdapter(adapter2);
    	listView.setOnItemClickListener(new ExcludeOnlyItemClickListener(this, adapter2));
    }

}
