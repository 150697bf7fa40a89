/*
 * Service that stays bound to a license service in the separate donate package while it exists.
 * onCreate binds through a LicenseServiceConnection and onDestroy unbinds. replyMessenger wraps a
 * LicenseHandler, so messages sent to it are handled there. Clients binding to this service get a
 * LicenseBinder.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Messenger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CacheApps2SDCardLicenseServiceActivator extends Service {
	
	Messenger messenger = null;
	boolean bound;
	String donatePackage = "com.telrivia.android.cacheapps2sdcard.donate";
	/**
	 * Action string formed by appending ".LicenseService" to the donate package name.
	 */
	String licenseServiceAction = donatePackage + ".LicenseService";
	final Messenger replyMessenger = new Messenger(new LicenseHandler(this));

	/**
	 * Found once at class load; null means commit() is used in applyEdits.
	 */
	private static final Method applyMethod = lookupApplyMethod();
    // uses apply() where available, otherwise commit()
    public static void applyEdits( SharedPreferences.Editor e ) {
        // A reflective failure of apply() falls through to commit().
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
    

	public ServiceConnection connection = new LicenseServiceConnection(this);

	public void bindLicenseService() {
		// setPackage limits resolution to the donate package, so the intent names its target
		// explicitly.
		Intent intent = new Intent(new String(licenseServiceAction));
        intent.setPackage(donatePackage);
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	public void unbindLicenseService() {
		// unbindService runs only while bound is true, and the flag is reset here so a second call
		// does nothing.
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	/**
	 * Created with the service instance, so onBind always returns this same binder.
	 */
	public final IBinder binder = new LicenseBinder(this);

	@Override 
	public void onCreate() {
		super.onCreate();
		// Binding begins as soon as the service is created.
		bindLicenseService();
	}

    @Override
	public void onDestroy() {
    	super.onDestroy();
        unbindLicenseService();
	}

}
