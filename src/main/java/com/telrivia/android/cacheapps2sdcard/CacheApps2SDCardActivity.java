/*
 * Settings screen that loads stored preferences into checkboxes and radio buttons, lets the user
 * pick an SD card location by hand, and writes the choices back when it is destroyed. onCreate
 * reads the default SharedPreferences, derives a default storage path from the Movies directory,
 * copies the values into the int fields and wires the controls to onClick. onClick keeps those
 * fields in step with the controls and rebuilds sdcardPath from storageType and storageRoot while
 * manual override is on. onDestroy saves the fields through applyEdits unless a binding run was
 * flagged at start, and may then start the activator service. onStart and onStop manage the flags
 * that decide whether a reminder toast is shown.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CacheApps2SDCardActivity extends Activity implements View.OnClickListener 
{
	/**
	 * Resolved once when the class loads; stays null when the Editor interface has no apply()
	 * method, which makes applyEdits fall back to commit().
	 */
	private static final Method applyMethod = findApplyMethod();
	
	/**
	 * Looks up the public no-argument apply() on SharedPreferences.Editor and swallows
	 * NoSuchMethodException, so callers get null instead of an exception.
	 */
	private static Method findApplyMethod() {
		Method method = null;
		try { 
			method = SharedPreferences.Editor.class.getMethod("apply"); 
		} catch (NoSuchMethodException ex) {}
		return method;
	}
	
	/**
	 * Writes pending edits, preferring apply() through reflection and using commit() when apply()
	 * is absent or the reflective call throws InvocationTargetException or IllegalAccessException;
	 * the early return keeps a successful apply from being followed by a second commit.
	 */
	public static void applyEdits (SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException e) { 
			} catch (IllegalAccessException e) {}
		}
		editor.commit();
	}
	
	/**
	 * Returns true only when the package manager finds the package, it carries application info
	 * and that info is marked enabled; an unknown package or any other Throwable yields false.
	 */
	public static boolean isPackageEnabled(Context context, String packageName) {
		boolean rc = false;
		PackageInfo pkgInf = null;
		try {
			pkgInf = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pkgInf != null) {
				if (pkgInf.applicationInfo != null) {
					if (pkgInf.applicationInfo.enabled) {
						rc = true;
					}
				}
			}
		} catch (Throwable e) {}
		return rc;
	}
	
	/**
	 * Assigned by findViewById in onCreate and read by onClick; the three hidden radios are made
	 * invisible there and are only ever checked by code.
	 */
	CheckBox activateCheckBox;
    CheckBox startupCheckBox;
    CheckBox notificationCheckBox;
    CheckBox deleteCacheCheckBox;
    CheckBox manualOverrideCheckBox;
    CheckBox toastCheckBox;
    RadioButton extSdCardRadio;
    RadioButton microSdRadio;
    RadioButton sdcardRadio;
    RadioButton sdcard2Radio;
    RadioButton externalSdRadio;
    RadioButton externalSdUpperRadio;
    RadioButton sdcard0Radio;
    RadioButton sdcard1Radio;
    RadioButton noPrefixRadio;
    RadioButton mntPrefixRadio;
    RadioButton storagePrefixRadio;
    RadioButton sdcardPrefixRadio;
    RadioButton hiddenRadio1;
    RadioButton hiddenRadio2;
    RadioButton hiddenRadio3;
    TextView donationText;
    TextView donationText2;
    TextView sdcardLocationText;
    TextView overrideStatusText;
    Button excludeButton;
    
    /**
     * Each setting is held as 0 or 1 and mirrors the lowercase preference key that onDestroy
     * writes back, such as toastNotification to "toastnotification".
     */
    int startup = 0;
    int activate = 0;
    int notification = 0;
    int toastNotification = 0;
    int deleteCache = 0;
    int manualOverride = 0;
    /**
     * storageType picks the folder (1 /extSdCard, 2 /MicroSD, 3 /sdcard, 4 /sdcard2, 5
     * /external_sd, 51 /external_SD, 6 /sdcard0, 7 /sdcard1) and storageRoot the prefix (11 none,
     * 12 /mnt, 13 /storage, 14 /sdcard); the defaults 3 and 11 match the preference defaults in
     * onCreate.
     */
    int storageType = 3;
    int storageRoot = 11;
    
    /**
     * startActivatorOnExit gates the service start in onDestroy; keyDownHandled and excludeOpened
     * suppress the reminder toast in onStop; bindingInProgress blocks saving and the service start
     * when a binding run was flagged at launch.
     */
    boolean startActivatorOnExit = false;
    boolean keyDownHandled = false;
    boolean hasActivated = false;
    boolean bindingInProgress = false;
    boolean excludeOpened = false;
    
    /**
     * Taken from the primary external storage directory when the activity object is built;
     * onCreate may replace it with the Movies root, and defaultSdcardPath keeps that value so
     * turning manual override off can restore it.
     */
    String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    String moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
    String defaultSdcardPath = sdcardPath;
    
    /**
     * moviesRootPath starts as the full Movies path and loses its last segment in onCreate;
     * moviesLeafName must start empty because the loop there prepends characters to it.
     */
    String moviesRootPath = moviesDirectory;
    String moviesLeafName = "";
    
    @SuppressLint("SdCardPath") 
    @Override
    public void onClick(View v) 
    {
    	// The cases have no break until the manual override case, so a click runs its own case and
    	// every case below it: a click on radioButton4 also refreshes storageRoot, every checkbox
    	// field and the override path, then stops at the break before button2.
    	switch(v.getId()) 
    	{
	    	case R.id.radioButton1:
	            // The isChecked guard means a radio case reached by falling through changes
	            // nothing unless its own button is checked.
	            if (extSdCardRadio.isChecked()) { 
	            	storageType = 1; 
	            	// Types 1, 2 and 3 check hidden radios 2 and 3; types 4, 6 and 7 check hidden
	            	// radios 1 and 3; types 5 and 51 check hidden radios 1 and 2.
	            	hiddenRadio2.setChecked(true);
	        		hiddenRadio3.setChecked(true);
	            }
            case R.id.radioButton2:
	            if (microSdRadio.isChecked()) { 
	            	storageType = 2; 
	            	hiddenRadio2.setChecked(true);
	        		hiddenRadio3.setChecked(true);
	            }
            case R.id.radioButton3:
	            if (sdcardRadio.isChecked()) { 
	            	storageType = 3; 
	            	hiddenRadio2.setChecked(true);
	        		hiddenRadio3.setChecked(true);
	            }
            case R.id.radioButton4:
	            if (sdcard2Radio.isChecked()) { 
	            	storageType = 4; 
	            	hiddenRadio1.setChecked(true);
	            	hiddenRadio3.setChecked(true);
	            }
            case R.id.radioButton5:
	            if (externalSdRadio.isChecked()) { 
	            	storageType = 5;
	            	hiddenRadio1.setChecked(true);
	            	hiddenRadio2.setChecked(true);
	            }
            case R.id.radioButton51:
	            if (externalSdUpperRadio.isChecked()) { 
	            	storageType = 51;
	            	hiddenRadio1.setChecked(true);
	            	hiddenRadio2.setChecked(true);
	            }
            case R.id.radioButton6:
	            if (sdcard0Radio.isChecked()) { 
	            	storageType = 6;
	            	hiddenRadio1.setChecked(true);
	            	hiddenRadio3.setChecked(true);
	            }
            case R.id.radioButton7:
	            if (sdcard1Radio.isChecked()) { 
	            	storageType = 7;
	            	hiddenRadio1.setChecked(true);
	            	hiddenRadio3.setChecked(true);
	            }
            case R.id.radioButton11:
	            if (noPrefixRadio.isChecked()) { 
	            	storageRoot = 11;
	            }
            case R.id.radioButton12:
	            if (mntPrefixRadio.isChecked()) { 
	            	storageRoot = 12;
	            }
            case R.id.radioButton13:
	            if (storagePrefixRadio.isChecked()) { 
	            	storageRoot = 13;
	            }
            case R.id.radioButton14:
	            if (sdcardPrefixRadio.isChecked()) { 
	            	storageRoot = 14;
	            }
	        case R.id.checkBox1:
	            // Delete cache can only be changed while activate is ticked, the same enabled
	            // state onCreate sets at start.
	            if (activateCheckBox.isChecked()) { 
	            	activate = 1;
	            	deleteCacheCheckBox.setEnabled(true);
	            } else {
	            	activate = 0;
	            	deleteCacheCheckBox.setEnabled(false);
	            }
	        case R.id.checkBox2:
	            if (startupCheckBox.isChecked()) {
	            	startup = 1;
	            } else {
	            	startup = 0;
	            }
	        case R.id.checkBox3:
	            if (notificationCheckBox.isChecked()) { 
	            	if (isPackageEnabled(this, "com.telrivia.android.cacheapps2sdcard.donate")) {
	            		notification = 1; // paid version
	            	} else {
	            		notification = 1; // free version
	            	}
	            } else {
	            	notification = 0;
	            }
	        case R.id.checkBox4:
	            if (deleteCacheCheckBox.isChecked()) { 
	            	deleteCache = 1;
	            } else {
	            	deleteCache = 0;
	            }
	        case R.id.checkBox6:
	            if (toastCheckBox.isChecked()) { 
	            	toastNotification = 1;
	            } else {
	            	toastNotification = 0;
	            }
	        case R.id.checkBox5:
	            if (manualOverrideCheckBox.isChecked()) { 
	            	manualOverride = 1;
	            	
	            	extSdCardRadio.setEnabled(true);
		            microSdRadio.setEnabled(true);
		            sdcardRadio.setEnabled(true);
		            sdcard2Radio.setEnabled(true);
		            externalSdRadio.setEnabled(true);
		            externalSdUpperRadio.setEnabled(true);
		            sdcard0Radio.setEnabled(true);
		            sdcard1Radio.setEnabled(true);
		            noPrefixRadio.setEnabled(true);
		            mntPrefixRadio.setEnabled(true);
		            storagePrefixRadio.setEnabled(true);
		            sdcardPrefixRadio.setEnabled(true);
	            	
	            	// Builds the folder from storageType, then prepends the root prefix:
	            	// storageType 4 with storageRoot 13 gives /storage/sdcard2, and type 3 with
	            	// root 14 gives /sdcard/sdcard. A storageType outside the listed codes keeps
	            	// the previous sdcardPath before the prefix is added.
	            	if (manualOverride == 1) { 
	            		if (storageType == 3) { 
		                	sdcardPath = "/sdcard"; 
		                } else if (storageType == 6) { 
		                	sdcardPath = "/sdcard0";
		                } else if (storageType == 7) { 
		                	sdcardPath = "/sdcard1";
		                } else if (storageType == 4) {
		                	sdcardPath = "/sdcard2"; 
		                } else if (storageType == 1) { 
		                	sdcardPath = "/extSdCard";
		                } else if (storageType == 5) { 
		                	sdcardPath = "/external_sd";
		                } else if (storageType == 51) {
		                	sdcardPath = "/external_SD";
		                } else if (storageType == 2) { 
		                	sdcardPath = "/MicroSD";
		                }
		                
		                // Root 11 adds nothing, so type 1 with root 11 leaves /extSdCard.
		                if (storageRoot == 11) { 
		                	sdcardPath = ""+sdcardPath; 
		                } else if (storageRoot == 12) { 
		                	sdcardPath = "/mnt"+sdcardPath; 
		                } else if (storageRoot == 13) { 
		                	sdcardPath = "/storage"+sdcardPath; 
		                } else if (storageRoot == 14) {
		                	sdcardPath = "/sdcard"+sdcardPath; 
		                }
		                
		            	// overrideStatusText is assigned in onCreate only when override was
		            	// already on, so it is looked up again before use here.
		            	overrideStatusText = (TextView) findViewById(R.id.sdcardlocation2);
			            overrideStatusText.setText("[ manual override SDCard storage ]");
			            
		            	sdcardLocationText = (TextView) findViewById(R.id.sdcardlocation);
			            sdcardLocationText.setText("\nSD Card: "+ sdcardPath);
			        }
	            } else {
	            	// Looked up again for the same reason as in the override branch, since
	            	// onCreate may never have assigned it.
	            	overrideStatusText = (TextView) findViewById(R.id.sdcardlocation2);
		            overrideStatusText.setText("[ auto detect SDCard storage ]");
		            
		            manualOverride = 0;
		            
		            extSdCardRadio.setEnabled(false);
		            microSdRadio.setEnabled(false);
		            sdcardRadio.setEnabled(false);
		            sdcard2Radio.setEnabled(false);
		            externalSdRadio.setEnabled(false);
		            externalSdUpperRadio.setEnabled(false);
		            sdcard0Radio.setEnabled(false);
		            sdcard1Radio.setEnabled(false);
		            noPrefixRadio.setEnabled(false);
		            mntPrefixRadio.setEnabled(false);
		            storagePrefixRadio.setEnabled(false);
		            sdcardPrefixRadio.setEnabled(false);
		            
		            // Restores the path computed in onCreate, either the external storage
		            // directory or the Movies root.
		            sdcardPath = defaultSdcardPath;
	            	
	            	sdcardLocationText = (TextView) findViewById(R.id.sdcardlocation);
		            sdcardLocationText .setText("\nSD Card: "+ sdcardPath);
	            }
	            // The only break among the control cases; without it a manual override click would
	            // fall into the exclude case and open that screen.
	            break;
	        case R.id.button2:
	        	// Set before leaving so the onStop caused by the new activity skips the reminder
	        	// toast; onStart clears it on return.
	        	excludeOpened = true;
	        	Intent excludeIntent = new Intent(this, CacheApps2SDCardExcludeBind.class);
	        	excludeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	excludeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	excludeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(excludeIntent);
	            break;
	    }
    }
	
    @SuppressLint("SdCardPath") 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
	    // These locals shadow the same-named fields; they are copied into the fields only after
	    // the path derivation below, and the later checks read the locals.
	    SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    int startup = getPrefs.getInt("startup", 0);
	    int activate = getPrefs.getInt("activate", 0);
	    int notification = getPrefs.getInt("notification", 0);
	    int manualoverride = getPrefs.getInt("manualoverride", 0);
	    int storagetype = getPrefs.getInt("storagetype", 3);
	    int storageroot = getPrefs.getInt("storageroot", 11);
	    int hasactivated = getPrefs.getInt("hasactivated", 0);
	    int deletecache = getPrefs.getInt("deletecache", 0);
	    
	    int processing = getPrefs.getInt("processing", 0);
	    int onprogress = getPrefs.getInt("onprogress", 0);
	    
	    // licensecode defaults to 1 and becomes 0 once pleaseupdate exceeds 10, which hides the
	    // donation text even with the donate package enabled; pleaseupdate 11 gives licensecode 0,
	    // while 10 keeps 1.
	    int licensecode = getPrefs.getInt("licensecode", 1);
	    int pleaseupdate = getPrefs.getInt("pleaseupdate", 1);
	    
	    int toastnotification = getPrefs.getInt("toastnotification", 0);
	    
	    if (pleaseupdate > 10) {
        	licensecode = 0;
	    }
	    if (isPackageEnabled(this, "com.telrivia.android.cacheapps2sdcard.donate")) {
            if (licensecode == 1) {
            	donationText = (TextView) findViewById(R.id.donation);
            	donationText.setText("DONATE VERSION\n--- Thank you for your donation ---");
            	donationText2 = (TextView) findViewById(R.id.donation2);
            	donationText2.setText("DONATE VERSION\n--- Thank you for your donation ---\n");
            }
        } 
	    
	    // A stored processing or onprogress flag of 1 marks a binding run: the activity shows a
	    // toast and finishes, and bindingInProgress stops onDestroy from overwriting stored
	    // settings. finish() does not end this method, so the rest of onCreate still runs.
	    if (processing == 1 || onprogress == 1) {
	    	bindingInProgress = true;
	    	Toast.makeText(this, "CacheApps2SD is binding process...", Toast.LENGTH_LONG).show();
	    	this.finish();
	    } else {
	    	bindingInProgress = false;
	    }
	    
	    // collect the last path segment of the Movies folder to derive the storage root
	    for (int i=1;;i++) { 
	    	// Walks back from the last character to the nearest '/', so /storage/emulated/0/Movies
	    	// yields Movies. The path must contain a '/', or charAt receives a negative index and
	    	// throws.
	    	if(moviesDirectory.charAt(moviesDirectory.length()-i) =='/') { 
	    		break; 
	    	}
			moviesLeafName = moviesDirectory.charAt(moviesDirectory.length()-i) +moviesLeafName;
	    }
		moviesLeafName = "/"+ moviesLeafName;
		// replaceAll treats the leaf as a regular expression and removes every match, so
		// /storage/emulated/0/Movies becomes /storage/emulated/0.
		moviesRootPath = moviesRootPath.replaceAll(moviesLeafName, "");
		// The Movies root replaces the detected path only when the Movies directory does not lie
		// under it and the root is not empty; defaultSdcardPath follows so switching override off
		// restores the same value.
		if(moviesDirectory.contains(sdcardPath) == false) {
			if(moviesRootPath.length() != 0) {
				sdcardPath = moviesRootPath;
				defaultSdcardPath = sdcardPath;
			}
		}
    
	    this.startup = startup;
	    this.activate = activate;
	    this.notification = notification;
	    this.toastNotification = toastnotification;
	    this.deleteCache = deletecache;
	    this.manualOverride = manualoverride;
	    this.storageType = storagetype;
	    this.storageRoot = storageroot;
	    
	    // hasActivated only moves from false to true here; onKeyDown uses it for the restart
	    // warning.
	    if(hasactivated == 1) {
	    	this.hasActivated = true;
	    }
	    
	    // The same folder and prefix mapping as in onClick, applied to the stored values so the
	    // shown path matches the saved override.
	    if(manualoverride == 1) { 
	    	if(storagetype == 3) { 
	    		sdcardPath = "/sdcard";
	    	} else if(storagetype == 6) { 
	    		sdcardPath = "/sdcard0"; 
	    	} else if(storagetype == 7) { 
	    		sdcardPath = "/sdcard1"; 
	    	} else if(storagetype == 4) {
	    		sdcardPath = "/sdcard2"; 
	    	} else if(storagetype == 1) { 
	    		sdcardPath = "/extSdCard"; 
	    	} else if(storagetype == 5) { 
	    		sdcardPath = "/external_sd";
	    	} else if(storagetype == 51) {
	    		sdcardPath = "/external_SD";
	    	} else if(storagetype == 2) {
	    		sdcardPath = "/MicroSD"; 
	    	} 
	    	if(storageroot == 11) {
	    		sdcardPath = "" +sdcardPath; 
	    	} else if(storageroot == 12) { 
	    		sdcardPath = "/mnt"+sdcardPath; 
	    	} else if(storageroot == 13) { 
	    		sdcardPath = "/storage"+sdcardPath; 
	    	} else if(storageroot == 14) {
	    		sdcardPath = "/sdcard"+sdcardPath; 
	    	}
	    	
	    	overrideStatusText = (TextView) findViewById(R.id.sdcardlocation2);
            overrideStatusText.setText("[ manual override SDCard storage ]");
	    }
	    
	    // Set after both derivations, so it shows either the auto-detected path or the manual one.
	    sdcardLocationText = (TextView) findViewById(R.id.sdcardlocation);
        sdcardLocationText .setText("\nSD Card: "+ sdcardPath);
        
        excludeButton = (Button) findViewById(R.id.button2);
	    excludeButton.setOnClickListener(this);
	    
	    extSdCardRadio = (RadioButton) findViewById(R.id.radioButton1);
	    extSdCardRadio.setOnClickListener(this);
	    microSdRadio = (RadioButton) findViewById(R.id.radioButton2);
	    microSdRadio.setOnClickListener(this);
	    sdcardRadio = (RadioButton) findViewById(R.id.radioButton3);
	    sdcardRadio.setOnClickListener(this);
	    sdcard2Radio = (RadioButton) findViewById(R.id.radioButton4);
	    sdcard2Radio.setOnClickListener(this);
	    externalSdRadio = (RadioButton) findViewById(R.id.radioButton5);
	    externalSdRadio.setOnClickListener(this);
	    externalSdUpperRadio = (RadioButton) findViewById(R.id.radioButton51);
	    externalSdUpperRadio.setOnClickListener(this);
	    sdcard0Radio = (RadioButton) findViewById(R.id.radioButton6);
	    sdcard0Radio.setOnClickListener(this);
	    sdcard1Radio = (RadioButton) findViewById(R.id.radioButton7);
	    sdcard1Radio.setOnClickListener(this);
	    noPrefixRadio = (RadioButton) findViewById(R.id.radioButton11);
	    noPrefixRadio.setOnClickListener(this);
	    mntPrefixRadio = (RadioButton) findViewById(R.id.radioButton12);
	    mntPrefixRadio.setOnClickListener(this);
	    storagePrefixRadio = (RadioButton) findViewById(R.id.radioButton13);
	    storagePrefixRadio.setOnClickListener(this);
	    sdcardPrefixRadio = (RadioButton) findViewById(R.id.radioButton14);
	    sdcardPrefixRadio.setOnClickListener(this);
	    hiddenRadio1 = (RadioButton) findViewById(R.id.radioButtonH1);
	    hiddenRadio1.setOnClickListener(this);
	    hiddenRadio2 = (RadioButton) findViewById(R.id.radioButtonH2);
	    hiddenRadio2.setOnClickListener(this);
	    hiddenRadio3 = (RadioButton) findViewById(R.id.radioButtonH3);
	    hiddenRadio3.setOnClickListener(this);
	    // The hidden radios still carry the click listener but stay invisible, so in practice only
	    // onClick checks them.
	    hiddenRadio1.setVisibility(View.INVISIBLE);
		hiddenRadio2.setVisibility(View.INVISIBLE);
		hiddenRadio3.setVisibility(View.INVISIBLE);
	    
	    // setChecked does not fire an OnClickListener, so restoring these selections leaves the
	    // fields exactly as read from preferences.
	    if (storagetype == 1) {
	    	extSdCardRadio.setChecked(true);
	    }
	    if (storagetype == 2) {
	    	microSdRadio.setChecked(true);
	    }
	    if (storagetype == 3) {
	    	sdcardRadio.setChecked(true);
	    }
	    if (storagetype == 4) {
	    	sdcard2Radio.setChecked(true);
	    }
	    if (storagetype == 5) {
	    	externalSdRadio.setChecked(true);
	    }
	    if (storagetype == 51) {
	    	externalSdUpperRadio.setChecked(true);
	    }
	    if (storagetype == 6) {
	    	sdcard0Radio.setChecked(true);
	    }
	    if (storagetype == 7) {
	    	sdcard1Radio.setChecked(true);
	    }
	    if (storageroot == 11) {
	    	noPrefixRadio.setChecked(true);
	    }
	    if (storageroot == 12) {
	    	mntPrefixRadio.setChecked(true);
	    }
	    if (storageroot == 13) {
	    	storagePrefixRadio.setChecked(true);
	    }
	    if (storageroot == 14) {
	    	sdcardPrefixRadio.setChecked(true);
	    }
	    
	    manualOverrideCheckBox = (CheckBox) findViewById(R.id.checkBox5);
	    manualOverrideCheckBox.setOnClickListener(this);
	    // The radios start enabled only with manual override on, the same rule onClick applies
	    // when the checkbox changes.
	    if (manualoverride == 1) {
	    	manualOverrideCheckBox.setChecked(true);
	    	extSdCardRadio.setEnabled(true);
            microSdRadio.setEnabled(true);
            sdcardRadio.setEnabled(true);
            sdcard2Radio.setEnabled(true);
            externalSdRadio.setEnabled(true);
            externalSdUpperRadio.setEnabled(true);
            sdcard0Radio.setEnabled(true);
            sdcard1Radio.setEnabled(true);
            noPrefixRadio.setEnabled(true);
            mntPrefixRadio.setEnabled(true);
            storagePrefixRadio.setEnabled(true);
            sdcardPrefixRadio.setEnabled(true);
	    } else {
	    	manualOverrideCheckBox.setChecked(false);
	    	extSdCardRadio.setEnabled(false);
            microSdRadio.setEnabled(false);
            sdcardRadio.setEnabled(false);
            sdcard2Radio.setEnabled(false);
            externalSdRadio.setEnabled(false);
            externalSdUpperRadio.setEnabled(false);
            sdcard0Radio.setEnabled(false);
            sdcard1Radio.setEnabled(false);
            noPrefixRadio.setEnabled(false);
            mntPrefixRadio.setEnabled(false);
            storagePrefixRadio.setEnabled(false);
            sdcardPrefixRadio.setEnabled(false);
	    }
	    
	    deleteCacheCheckBox = (CheckBox) findViewById(R.id.checkBox4);
	    deleteCacheCheckBox.setOnClickListener(this);
	    if (deletecache == 1) {
	    	deleteCacheCheckBox.setChecked(true);
        }
	    
	    activateCheckBox = (CheckBox) findViewById(R.id.checkBox1);
	    activateCheckBox.setOnClickListener(this);
	    // Delete cache is disabled while activate is off; its checked state was still restored
	    // above.
	    if (activate == 1) {
	    	activateCheckBox.setChecked(true);
	    } else {
	    	deleteCacheCheckBox.setEnabled(false);
	    }
	    
	    startupCheckBox = (CheckBox) findViewById(R.id.checkBox2);
	    startupCheckBox.setOnClickListener(this);
	    if (startup == 1) {
	    	startupCheckBox.setChecked(true);
        }
	    
	    notificationCheckBox = (CheckBox) findViewById(R.id.checkBox3);
	    notificationCheckBox.setOnClickListener(this);
	    if (notification == 1) {
	    	notificationCheckBox.setChecked(true);
        }
	    
	    toastCheckBox = (CheckBox) findViewById(R.id.checkBox6);
	    toastCheckBox.setOnClickListener(this);
	    if (toastnotification == 1) {
	    	toastCheckBox.setChecked(true);
	    }
	    
	    isPackageEnabled(this, "com.telrivia.android.cacheapps2sdcard.donate");
	}
	
	@Override
	public void onDestroy ()
	{
	    super.onDestroy();
	    
	    // Besides the settings, writes failed as 0 and activator as 1; skipped when a binding run
	    // was flagged, so the stored values stay as they were.
	    if (! bindingInProgress) 
	    {
		    SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor ed = getPrefs.edit();
		    
			ed.putInt("failed", 0);
			ed.putInt("activator", 1);
			ed.putInt("startup", startup);
			ed.putInt("activate", activate);
			ed.putInt("notification", notification);
			ed.putInt("toastnotification", toastNotification);
			ed.putInt("deletecache", deleteCache);
			ed.putInt("manualoverride", manualOverride);
			ed.putInt("storagetype", storageType);
			ed.putInt("storageroot", storageRoot);
			
			applyEdits(ed);
	    }
	    
	    // Starts the activator service on the way out only when startActivatorOnExit is true and
	    // no binding run was flagged.
	    if ((startActivatorOnExit == true) && (bindingInProgress == false)) 
	    {
		    Intent activatorIntent = new Intent(this, CacheApps2SDCardActivator.class);
		    activatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    activatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		    activatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        startService(activatorIntent);
	    }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean handled = false;
    	
    	// Cleared on every key, so onStop shows the reminder unless something sets it again before
    	// the activity stops.
    	keyDownHandled = false;
    	    	
    	// Menu opens the donate screen and consumes the key.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		Intent donateIntent = new Intent(this, CacheApps2SDCardPleaseDonate.class);
    		donateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		donateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
    		donateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        startActivity(donateIntent);
    		handled = true;
    	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		String confirmMessage = "\nExecute new setting after Save and Exit?\n";
    		// The restart warning is prepended only when activation is now off but the
    		// hasactivated preference recorded an earlier activation.
    		if (activate == 0) {
	    		if (hasActivated) {
	    			confirmMessage = "\nDeactivated. You need to restart the device to take effect!\n" + confirmMessage;
    			}
	    	}
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setIcon(android.R.drawable.ic_dialog_alert);	
			alertbox.setTitle("Please Confirm");
			alertbox.setMessage(confirmMessage);
			
			// Both listeners receive this activity and handle the answer; returning true keeps the
			// default back handling from finishing the activity at once.
			alertbox.setPositiveButton("Yes", new ConfirmExitListener(this));
			alertbox.setNegativeButton("No", new DismissExitListener(this));
			alertbox.show();
    		
	        handled = true;
    	} else {
    		// Any other key keeps the default Activity behaviour.
    		handled = super.onKeyDown(keyCode, event);
    	}
        
        return handled;
    }
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    
	    // The license service is started only when the donate package is installed and enabled.
	    if (isPackageEnabled(this, "com.telrivia.android.cacheapps2sdcard.donate"))
	    {
		    Intent LicenseIntent = new Intent(this, CacheApps2SDCardLicenseServiceActivator.class);
		    LicenseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    LicenseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		    LicenseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        this.startService(LicenseIntent);
	    }
	    
	    // Reset on each return to the screen, so a later stop shows the reminder again unless it
	    // is suppressed anew.
	    keyDownHandled = false;
	    excludeOpened = false;
	    
	    // Runs a RootCheckTask bound to this activity, with an empty argument array, every time
	    // the screen starts.
	    new RootCheckTask(this).execute(new String[0]);
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    // The reminder appears only when neither a handled key nor the exclude screen caused the
	    // stop.
	    if (! keyDownHandled && ! excludeOpened) {
	    	Toast.makeText(getBaseContext(), "Use BACK Button to Save\nand Execute new setting.", Toast.LENGTH_LONG).show();
	    }
	}
}
