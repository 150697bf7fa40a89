/*
 * Runs as a sticky Android service that uses root to bind-mount each app's cache directory under
 * /data/data onto a folder on external storage, and posts an ongoing notification saying whether
 * that worked. runBindProcess reads its settings from the default shared preferences and picks a
 * storage root, either from the movies directory or from the manual storagetype and storageroot
 * codes. It then passes a shell script to executeRootCommands, which sends the script to su only
 * after "id" reports uid=0. The rootGranted field and the isroot, processing and hasactivated
 * preferences carry the outcome between these methods and across runs. Foreground switching uses
 * methods that onCreate looks up by reflection, so onCreate must run before any notification call.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CacheApps2SDCardActivator extends Service {
	   /**
	    * Signatures of Service.startForeground(int, Notification) and stopForeground(boolean),
	    * used by onCreate to look those methods up reflectively.
	    */
	   private static final Class[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
	   private static final Class[] mStopForegroundSignature = new Class[] {boolean.class};
	   /**
	    * Signature of setForeground(boolean), the fallback used when startForeground is not found.
	    */
	   private static final Class[] mSetForegroundSignature = new Class[] {boolean.class};
		
	/**
	 * Set by executeRootCommands from the "id" check, and forced to true in runBindProcess when no
	 * script runs; when false, the failure notification is shown.
	 */
	boolean rootGranted = false;
	NotificationManager notificationManager;
	
	/**
	 * Default root; runBindProcess may replace it with the parent of the movies directory or with
	 * a manually chosen path.
	 */
	String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	String moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
	String storageRootCandidate = moviesDirectory;
	String folderName = "";
	
	/**
	 * Looked up once when the class loads; null when Editor has no apply method, in which case
	 * applyEditor falls back to commit.
	 */
	private static final Method applyMethod = findApplyMethod();
	private static Method findApplyMethod() {
		try {
			return SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException e) {
			// fallback
			return null;
		}
	}
	/**
	 * Written only as a side effect of isPackageEnabled, so onDestroy must call that before
	 * reading it; it stays 0 until some enabled package is found.
	 */
	static int installedVersionCode = 0;
	
	/**
	 * Tries the asynchronous apply first; if reflection throws InvocationTargetException or
	 * IllegalAccessException, control falls through to commit, so the edits are still written.
	 */
	public static void applyEditor(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try 
			{
				applyMethod.invoke(editor);
				return;
			} 
			catch (InvocationTargetException ignored) {}
			catch (IllegalAccessException ignored) {}
		}
		editor.commit();
	}
	
	/**
	 * Returns true only when the package exists and is enabled. Any Throwable, such as a missing
	 * package, yields false and leaves installedVersionCode as it was.
	 */
	public static boolean isPackageEnabled (Context context, String packagename)
	{
		boolean isPackageEnabled = false;
		try 
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(packagename, 0);
			if (pi != null && pi.applicationInfo.enabled)
			{
				installedVersionCode = pi.versionCode;
				isPackageEnabled = true;
			}
		}
		catch (Throwable ignored) {}
		
		return isPackageEnabled;
	}
    
	/**
	 * Filled in by onCreate; a null method means the platform lacks it. The argument arrays are
	 * reused on every call.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Always drops any earlier foreground state first, then starts foreground, or calls
	 * setForeground(true) and posts, or, when foreground is false or neither method exists, just
	 * posts an ordinary notification.
	 */
	void notifyForeground(int id, Notification notification, boolean foreground) {
		// With foreground true, this calls stopForeground(true), which also removes the current
		// foreground notification before a new one is posted.
		stopForegroundCompat(1, true);
		
		if (mStartForeground != null && foreground == true) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeReflective(mStartForeground, mStartForegroundArgs);
		}
		else if (mSetForeground != null && foreground == true) {
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeReflective(mSetForeground, mSetForegroundArgs);
			notificationManager.notify(id, notification);
		}
		else
		{
			// cancelAll runs before notify, so the app's manager is left showing only this one
			// notification.
			notificationManager.cancelAll();
			notificationManager.notify(id, notification);			
		}
	}
	/**
	 * The id argument is not read here. On the last branch notificationManager must already be
	 * assigned, which runBindProcess does before its first notification.
	 */
	void stopForegroundCompat(int id, boolean foreground) {
		if (mStopForeground != null && foreground == true) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeReflective(mStopForeground, mStopForegroundArgs);
		}
		else if (mSetForeground != null && foreground == true) {
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeReflective(mSetForeground, mSetForegroundArgs);
		}
		else
		{
			notificationManager.cancelAll();
		}
	}
	/**
	 * Calls the method on this service. Exceptions are swallowed, so a failed call just leaves the
	 * foreground state unchanged.
	 */
	void invokeReflective(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} 
		catch (InvocationTargetException e1) {}
		catch (IllegalAccessException e2) {}
	}
	
	/**
	 * Returned by onBind to every client that binds.
	 */
	public final IBinder binder = new ActivatorBinder(this);
	
	/**
	 * Blocks the calling thread for at least 17 seconds through the two sleeps, plus the whole
	 * time the root shell runs.
	 */
	@SuppressLint("SdCardPath")
	public void runBindProcess(boolean doFroyoFix)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		// The script runs only when activate is 1 and hasactivated is still 0. Once a root run
		// succeeds, later calls skip the script.
		int activ = p.getInt("activate", 0);
		int notif = p.getInt("notification", 0);
		int hasActivated = p.getInt("hasactivated", 0);		
		int delcache = p.getInt("deletecache", 0);
		int processing = p.getInt("processing", 0);
		int activator = p.getInt("activator", 0);
		
		int manualOverride   = p.getInt("manualoverride", 0);
		int storageType   = p.getInt("storagetype", 3);
		int storagePrefix   = p.getInt("storageroot", 11);

		int isRoot = p.getInt("isroot", 0);
		// licensecode defaults to 1, and a pleaseupdate value above 10 forces it to 0 further
		// down.
		int dLic = p.getInt("licensecode", 1);
		int dUpdate = p.getInt("pleaseupdate", 1);
		
		// Initialize the notification to be seen
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The first of two notifications; its empty Intent means touching it opens nothing.
		Notification notifyDetails = new Notification(R.drawable.icon_ongoing, "CacheApps2SD preparing bind process.\n", 0);
        Context context = getApplicationContext();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT;
        notifyDetails.flags |= Notification.FLAG_NO_CLEAR;
        notifyDetails.setLatestEventInfo(context, "CacheApps2SD preparing bind process.", "It takes some time to complete.", contentIntent);
        // Both notifications use id 1, so the second one replaces this one.
        notifyForeground(1, notifyDetails, true);
		try { 
			Thread.sleep(5000); //wait before the bind process
		} catch(InterruptedException ignored) { }
		
        // Collect the last path segment of the movies directory
        int moviesFolderLength=moviesDirectory.length();
        int moviesFolderCounter=1;
        // Walks back from the last character to the last '/'. For example,
        // "/storage/emulated/0/Movies" gives "Movies", then "/Movies". The path must contain a
        // '/', or charAt is passed a negative index.
        while (moviesDirectory.charAt(moviesFolderLength-moviesFolderCounter)!= '/')
		{
        	folderName = ""+moviesDirectory.charAt(moviesFolderLength-moviesFolderCounter)+folderName;
        	moviesFolderCounter=moviesFolderCounter+1;
		}
        folderName = "/"+folderName;
        
        // replaceAll treats folderName as a regex and removes every match, so
        // "/storage/emulated/0/Movies" becomes "/storage/emulated/0".
        storageRootCandidate = storageRootCandidate.replaceAll(folderName, "");
        
        // The detected parent is used only when the movies directory is not under the default
        // root. A default root "/storage/emulated/0" with movies at "/storage/emulated/0/Movies"
        // keeps the default.
        if (!moviesDirectory.contains(storageRoot) && storageRootCandidate.length()!=0) storageRoot = storageRootCandidate;
        
        // storageType picks the card name and storagePrefix the prefix, so 1 and 13 give
        // "/storage/extSdCard", and the defaults 3 and 11 give "/sdcard". An unlisted storageType
        // keeps the detected root and still gets the prefix.
        if (manualOverride == 1) 
        {
	        // Change the storage root according to preferences
        	if (storageType == 3) storageRoot = "/sdcard";
        	else if (storageType == 6) storageRoot = "/sdcard0";
        	else if (storageType == 7) storageRoot = "/sdcard1";
        	else if (storageType == 4) storageRoot = "/sdcard2";
        	else if (storageType == 1) storageRoot = "/extSdCard";
        	else if (storageType == 5) storageRoot = "/external_sd";
        	else if (storageType == 51) storageRoot = "/external_SD";
        	else if (storageType == 2) storageRoot = "/MicroSD";
        	
        	// Prefix codes outside 11 to 14 leave the root as it is, like 11 does.
        	if (storagePrefix == 11)
        	{
        		storageRoot = "" + storageRoot;
        	}
        	else if (storagePrefix == 12)
        	{
        		storageRoot = "/mnt" + storageRoot;
        	}
        	else if (storagePrefix == 13)
        	{
        		storageRoot = "/storage" + storageRoot;
        	}
        	else if (storagePrefix == 14)
        	{
        		storageRoot = "/sdcard" + storageRoot;
        	}
        }
        
        String activatorDelay = "0";
        // Until the first activated run sets activator to 1, the script waits 60 seconds before
        // touching anything.
        if (activator == 0) activatorDelay = "60";

        if (activ == 1 && hasActivated == 0) 
        {
            // The deletecache variant empties each cache directory before mounting over it. An
            // excludebind file in an app's mirror folder skips both the deletion and the mount for
            // that app.
            if (processing == 0 && delcache == 1)
            {
            	// The script exits if /data/data is missing, builds the mirror tree, gives every
            	// app a cache directory, and mirrors only apps that have lib or shared_prefs.
            	// After binding, it unmounts the Play Store cache twice, so even two stacked
            	// mounts leave it on internal storage.
            	this.executeRootCommands(new String[] { 
                		"sleep " + activatorDelay,
            			"if [ ! -e /data/data ]; then exit; fi;",
            			"mkdir " + storageRoot + "/CacheApps2SDCard",
            			"mkdir " + storageRoot + "/CacheApps2SDCard/data",
            			"mkdir " + storageRoot + "/CacheApps2SDCard/data/data",
            			"for c01 in /data/data/*; do c02=$c01/cache; mkdir $c02; sync; done",
            			"for c01 in /data/data/*; do if [ -e $c01/lib ] || [ -e $c01/shared_prefs ]; then mkdir " + storageRoot + "/CacheApps2SDCard$c01; fi; sync; done",
            			"for c01 in /data/data/*; do if [ -e $c01/lib ] || [ -e $c01/shared_prefs ]; then mkdir " + storageRoot + "/CacheApps2SDCard$c01/cache; fi; sync; done",
        				"for c01 in /data/data/*; do c02=$c01/cache; if [ -e /data/data ]; then if [ ! -e " + storageRoot + "/CacheApps2SDCard$c01/excludebind ]; then rm -r $c02/*; fi; fi; if [ -e $c01/lib ] || [ -e $c01/shared_prefs ]; then if [ ! -e " + storageRoot + "/CacheApps2SDCard$c01/excludebind ]; then mount -o bind " + storageRoot + "/CacheApps2SDCard$c02 $c02; fi; fi; sync; done",
                		// unmount the Play Store cache
                		"umount /data/data/com.android.vending/cache",
                        "umount /data/data/com.android.vending/cache"});
            }
            else if (processing == 0)
            {
            	// The same as above without the deletion, so old cache files stay on internal
            	// storage, hidden under the mount.
            	this.executeRootCommands(new String[] { 
                		"sleep " + activatorDelay,
            			"if [ ! -e /data/data ]; then exit; fi;",
            			"mkdir " + storageRoot + "/CacheApps2SDCard",
            			"mkdir " + storageRoot + "/CacheApps2SDCard/data",
            			"mkdir " + storageRoot + "/CacheApps2SDCard/data/data",
            			"for c01 in /data/data/*; do c02=$c01/cache; mkdir $c02; sync; done",
            			"for c01 in /data/data/*; do if [ -e $c01/lib ] || [ -e $c01/shared_prefs ]; then mkdir " + storageRoot + "/CacheApps2SDCard$c01; fi; sync; done",
            			"for c01 in /data/data/*; do if [ -e $c01/lib ] || [ -e $c01/shared_prefs ]; then mkdir " + storageRoot + "/CacheApps2SDCard$c01/cache; fi; sync; done",
        				"for c01 in /data/data/*; do c02=$c01/cache; if [ -e $c01/lib ] || [ -e $c01/shared_prefs ]; then if [ ! -e " + storageRoot + "/CacheApps2SDCard$c01/excludebind ]; then mount -o bind " + storageRoot + "/CacheApps2SDCard$c02 $c02; fi; fi; sync; done",
                		// unmount the Play Store cache
                		"umount /data/data/com.android.vending/cache",
                        "umount /data/data/com.android.vending/cache"});
            }
            // isRoot was read before executeRootCommands ran, so it holds the previous run's root
            // result. executeRootCommands has already set rootGranted for this run.
            if (isRoot == 1) rootGranted = true;
			// Removes the 60-second delay from later scripts.
			e.putInt("activator", 1);
			CacheApps2SDCardActivator.applyEditor(e);
        }
        else
        {
        	// No script runs here, so root is assumed and the failure notification is not shown.
        	rootGranted = true;
        }
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notifyDetails2 = new Notification(R.drawable.icon_ongoing, "CacheApps2SD has started.\nBind process deactivated.\n", 0);
        if (activ == 1) {
        	notifyDetails2 = new Notification(R.drawable.icon_ongoing, "CacheApps2SD has started.\nBind process activated.\n", 0);
        } else {
	       	notifyDetails2 = new Notification(R.drawable.icon_ongoing_dis, "CacheApps2SD has started.\nBind process deactivated.\n", 0);
      	}
            
        // A root failure replaces the icon and ticker chosen just above.
        if (rootGranted == false)
        {
	       	notifyDetails2 = new Notification(R.drawable.icon_ongoing_dis, "CacheApps2SD has started.\nFailed. Need SuperUser privilege.\n", 0);
        }
        
        // pleaseupdate is raised by onDestroy while the donate package is out of date; past 10 it
        // cancels the donate wording.
        if (dUpdate > 10) dLic = 0; 
        // Both the enabled package and a licensecode of 1 are needed; this call also refreshes
        // installedVersionCode.
        if (isPackageEnabled (this, "com.telrivia.android.cacheapps2sdcard.donate") && dLic == 1)
        { 
        	// Concatenating with "" turns the CharSequence ticker into a String, e.g.
        	// "CacheApps2SD has started.\nBind process activated.\nDonate version.\n".
        	notifyDetails2.tickerText = ""+notifyDetails2.tickerText+"Donate version.\n";
        }
        else
        {
        	notifyDetails2.tickerText = ""+notifyDetails2.tickerText+"Free version.\n";        	
        }
        Context context2 = getApplicationContext();
        CharSequence contentTitle2 = "Cache Apps to SD";
        if (isPackageEnabled (this, "com.telrivia.android.cacheapps2sdcard.donate") && dLic == 1)
        { 
        	contentTitle2 = contentTitle2 + "."; 
        }
        else
        {
        	contentTitle2 = contentTitle2 + " (Free version).";
        }
        CharSequence contentText2 = "Bind process not active/deactivated.\nTouch to configure.";
       	// Any nonzero activate reports success, including runs where the script was skipped
       	// because hasactivated was already 1.
       	if (activ != 0) {
        		contentText2 = "Bind process successfully activated.\nTouch to configure.";
        }
           	            
        if (rootGranted == false)
        {
                contentText2 = "Failed. Need Root SuperUser privilege.\nTouch to configure.";
        }
       	
        // Touching the final notification opens CacheApps2SDCardActivity.
        Intent notificationIntent2 = new Intent(this, CacheApps2SDCardActivity.class);
        PendingIntent contentIntent2 = PendingIntent.getActivity(context2, 0, notificationIntent2, 0);
        notifyDetails2.flags |= Notification.FLAG_ONGOING_EVENT;
        notifyDetails2.flags |= Notification.FLAG_NO_CLEAR;
        notifyDetails2.setLatestEventInfo(context2, contentTitle2, contentText2, contentIntent2);
        // Replaces the preparing notification, since both use id 1.
        notifyForeground(1, notifyDetails2, true);
        try { 
			Thread.sleep(12000); //let it show for 12s
		} catch(InterruptedException ignored) { }
        // Unless the notification preference is 1 and root was granted, the service leaves the
        // foreground. notifyForeground then takes its last branch and reposts the notification
        // without a ticker, so it stays visible as an ordinary notification.
        if (!(notif == 1 && rootGranted))
        {
        	notifyDetails2.tickerText = null;
        	notifyForeground(1, notifyDetails2, false);
        }
	}
	
	/**
	 * Clears isroot, processing and rootGranted, starts su, and checks the first line printed by
	 * "id". Only a line containing uid=0 lets the commands be written; "exit" is always sent. If
	 * that attempt fails, a second one starts su through Runtime.exec.
	 */
	public void executeRootCommands(String[] commands) {
	    try {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();

			e.putInt("isroot", 0);
			e.putInt("processing", 0);
			
			CacheApps2SDCardActivator.applyEditor(e);
			
			rootGranted = false;
	        Process process = new ProcessBuilder().command("su").start();
	        DataOutputStream os = new DataOutputStream(process.getOutputStream());
	        BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        os.writeBytes("id\n");
	        os.flush();
	        // Blocks until su prints a line; if su refuses and exits, readLine gives null and no
	        // command is written.
	        String res = is.readLine();
	        if (res!=null && res.contains("uid=0")) 
	        {
	        	rootGranted = true;
	        	e.putInt("isroot", 1);
				e.putInt("processing", 1);
				CacheApps2SDCardActivator.applyEditor(e);
				for (String command : commands)
				{
            		os.writeBytes(command + '\n');
            		os.flush();
				}
	        }
	        os.writeBytes("exit\n");
	        os.flush();
	        os.close();
	        // apply updates the in-memory preferences at once, so this reads the isroot value of 1
	        // written above when root was granted.
	        if (p.getInt("isroot", 0) == 1)
	        {
	        	e.putInt("hasactivated", 1);
	        }
	        // The shell's error and output pipes are read to their end, so that a full pipe can't
	        // stall it before it exits; destroy() then closes them.
	        BufferedReader es = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        while (es.readLine() != null) { }
	        while (is.readLine() != null) { }
	        // Waits for the whole script, including its sleep, so processing stays 1 until the
	        // shell exits.
	        process.waitFor();
	        process.destroy();
	        // This apply also saves the hasactivated value set above.
	        e.putInt("processing", 0);
			CacheApps2SDCardActivator.applyEditor(e);
	    } 
	    catch (IOException ignored) { }
	    catch (InterruptedException ignored) { }
	    // Reached when the first attempt got no uid=0 line or threw an exception before the check.
	    if (!rootGranted)
	    {
	        try {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();

			e.putInt("isroot", 0);
			e.putInt("processing", 0);
			
			CacheApps2SDCardActivator.applyEditor(e);
			
			rootGranted = false;
	        Process process = Runtime.getRuntime().exec("su");
	        DataOutputStream os = new DataOutputStream(process.getOutputStream());
	        BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        os.writeBytes("id\n");
	        os.flush();
	        String res = is.readLine();
	        if (res!=null && res.contains("uid=0")) 
	        {
	        	rootGranted = true;
	        	e.putInt("isroot", 1);
				e.putInt("processing", 1);
				CacheApps2SDCardActivator.applyEditor(e);
				for (String command : commands)
				{
            		os.writeBytes(command + '\n');
            		os.flush();
				}
	        }
	        os.writeBytes("exit\n");
	        os.flush();
	        os.close();
	        if (p.getInt("isroot", 0) == 1)
	        {
	        	e.putInt("hasactivated", 1);
	        }
	        // The shell's error and output pipes are read to their end, so that a full pipe can't
	        // stall it before it exits; destroy() then closes them.
	        BufferedReader es = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        while (es.readLine() != null) { }
	        while (is.readLine() != null) { }
	        process.waitFor();
	        process.destroy();
	        e.putInt("processing", 0);
			CacheApps2SDCardActivator.applyEditor(e);
	    } 
	    catch (IOException ignored) { }
	    catch (InterruptedException ignored) { }
	}
	    // However the shell ended, "processing" returns to 0, so that later runs aren't skipped.
	    CacheApps2SDCardActivator.applyEditor(PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("processing", 0));
	}
	
	@Override
    public IBinder onBind(Intent intent) {
            return binder;
    }
	
    /**
     * Both foreground methods sit in one try, so if either is missing both become null, and a
     * start is never used without a matching stop.
     */
    @Override
    public void onCreate() {
            super.onCreate();
            
    		    try 
    		    {
    		        mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
    		        mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
    		    }
    		    catch (NoSuchMethodException e) 
    		    {
    		        mStartForeground = mStopForeground = null;
    		    }
    		    try 
    		    {
    		        mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
    		    }
    		    catch (NoSuchMethodException e) 
    		    {
    		        mSetForeground = null;
    		    }		
    }

	/**
	 * Runs the update and donation prompts, may start the license service, and shows start toasts.
	 */
	@Override
    public void onDestroy() {
            super.onDestroy();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();
            int dLic = p.getInt("licensecode", 1);
			int dPleaseDonate = p.getInt("pleasedonate", 1);
			int dUpdate = p.getInt("pleaseupdate", 1);
			int hasActivated = p.getInt("hasactivated", 0);
			int activate = p.getInt("activate", 0);
			int toastN = p.getInt("toastnotification", 0);
			
	   		 // This call sets installedVersionCode, which the next line compares.
	   		 if (isPackageEnabled (this, "com.telrivia.android.cacheapps2sdcard.donate")) 
	  		 {
				if (installedVersionCode < 268) 
				{
					// Example: with a stored value of 11, this writes 12, shows the toasts, and
					// the branch below then overwrites it with 20 and drops the licence for this
					// call.
					e.putInt("pleaseupdate", dUpdate + 1);
					CacheApps2SDCardActivator.applyEditor(e);
					
					if (dUpdate > 1) {
						Toast.makeText(this, "New version of CacheApps2SD Donate\nis now available on Google Play store", Toast.LENGTH_LONG).show();
						Toast.makeText(this, "Please update your application\nof CacheApps2SD Donate version", Toast.LENGTH_LONG).show();
					}
				
					if (dUpdate > 10) 
					{
						e.putInt("pleaseupdate", 20);
						CacheApps2SDCardActivator.applyEditor(e);
						dLic = 0;
					}
				}
				else
				{
					e.putInt("pleaseupdate", 0);
					CacheApps2SDCardActivator.applyEditor(e);
				}

				// Once the counter is above 5, the donate screen opens and the counter drops to 0,
				// so with hasactivated at 1 it is stored as 1. With hasactivated at 0 nothing is
				// stored, so the screen opens again on each destroy.
				if (dLic == 0)
				{
					if (dPleaseDonate > 5) 
	        		{
	        			Intent i = new Intent(this, CacheApps2SDCardPleaseDonate.class);
	        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(i);
	        			dPleaseDonate = 0;
	        		}
					if (hasActivated == 1) 
					{
						dPleaseDonate = dPleaseDonate + 1;
						e.putInt("pleasedonate", dPleaseDonate);
						CacheApps2SDCardActivator.applyEditor(e);
					}
				}
			}
	   		 else
	   		 {
					// Free installs run the same prompt counter, regardless of licence.
					if (dPleaseDonate > 5) 
	        		{
	        			Intent i = new Intent(this, CacheApps2SDCardPleaseDonate.class);
	        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(i);
	        			dPleaseDonate = 0;
	        		}
					if (hasActivated == 1) 
					{
						dPleaseDonate = dPleaseDonate + 1;
						e.putInt("pleasedonate", dPleaseDonate);
						CacheApps2SDCardActivator.applyEditor(e);
					}
 
	   		 }

	  		 if (isPackageEnabled (this, "com.telrivia.android.cacheapps2sdcard.donate")) 
	  		 {
					Intent i = new Intent(this, CacheApps2SDCardLicenseServiceActivator.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startService(i);
	  		 }
			
    		new OnProgressTimer(this, 1000, 1000).start();            
    		// onprogress is reset to 0 right after the timer is started.
    		e.putInt("onprogress", 0);
    		CacheApps2SDCardActivator.applyEditor(e);
            
            // Toasts appear only after a successful activation; a toastnotification of 0 enables
            // the start toast.
            if (hasActivated == 1) {
    		    if (toastN == 0) 
    		    {
    		    	Toast.makeText(this, "CacheApps2SD service has started", Toast.LENGTH_LONG).show();           
    		    }
    		    if (activate == 0) 
    		    {
    		    	Toast.makeText(this, "You need to restart the device to deactivate", Toast.LENGTH_LONG).show();
    		    }
            }
    }

	 @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
		// Each start command launches a new ActivatorTask; START_STICKY asks the system to
		// recreate the service after it is killed.
		new ActivatorTask(this).execute();
		return Service.START_STICKY;
	  }
}
