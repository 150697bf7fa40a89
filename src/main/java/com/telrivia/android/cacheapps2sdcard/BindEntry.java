/*
 * A plain record for one row of the bind list: the index that findById matches, plus package and
 * directory names, which BindScanner fills from one folder name.
 */
package com.telrivia.android.cacheapps2sdcard;

public class BindEntry {
		final CacheApps2SDCardExcludeBind owner;
		public int index;
		public String packageName;
		public String directoryName;

	    public BindEntry(CacheApps2SDCardExcludeBind activity, int index, String packageName, String directoryName) {
	    	owner=activity;
	        this.index = index;
	        this.packageName = packageName;
	        this.directoryName = directoryName;
	    }
}
