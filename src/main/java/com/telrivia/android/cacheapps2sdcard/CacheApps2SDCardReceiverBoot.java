/*
 * Broadcast receiver that resets the activator's five status flags in default shared preferences
 * to 0. If the "startup" preference is 1, it then starts the CacheApps2SDCardActivator service.
 * Edits are saved through applyEdits, which uses apply() when the Editor has it and commit()
 * otherwise.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CacheApps2SDCardReceiverBoot extends BroadcastReceiver {

	/**
	 * Looked up once at class load. When it is null, applyEdits falls back to commit().
	 */
	private static final Method applyMethod = lookupApplyMethod();
    // uses apply() where available, otherwise commit()
    public static void applyEdits( SharedPreferences.Editor e ) {
        // If invoking apply() fails, control falls through to commit().
        if( applyMethod != null )
            try { applyMethod.invoke( e ); return; }
            catch( InvocationTargetException ex ) { /* ignore */ }
            catch( IllegalAccessException ex ) { /* ignore */ }
        e.commit();
    }
    
    private static Method lookupApplyMethod() {
        Method m = null;
        try {
            m = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            /* apply() not available; commit() is used instead */
        }
        return m;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor edtr = prefs.edit();
    	// Every flag is cleared on each broadcast, so no in-progress or failure state set earlier
    	// is kept.
    	edtr.putInt("activator", 0);
    	edtr.putInt("hasactivated", 0);
    	edtr.putInt("processing", 0);
    	edtr.putInt("failed", 0);
    	edtr.putInt("onprogress", 0);
    	applyEdits(edtr);

    	// The default of 0 means the service starts only when "startup" was explicitly stored as
    	// 1.
    	int runService = prefs.getInt("startup", 0);
    	if (runService == 1) {
    		Intent activatorIntent = new Intent(context, CacheApps2SDCardActivator.class);
    		activatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		activatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		activatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// The activity flags on this intent come with a startService call, which starts the
    		// service.
    		context.startService(activatorIntent);
    	}
	}
}
