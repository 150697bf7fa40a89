/*
 * Record for one row of the exclude-only list: the index that findById matches, and package and
 * directory names, which OnlyBindScanner sets to one folder name.
 */
package com.telrivia.android.cacheapps2sdcard;

public class OnlyBindEntry {
		final CacheApps2SDCardExcludeBindOnly owner;
		public int index;
		public String packageName;
		public String directoryName;

	    public OnlyBindEntry(CacheApps2SDCardExcludeBindOnly activity, int index, String packageName, String directoryName) {
	    	owner=activity;
	        this.index = index;
	        this.packageName = packageName;
	        this.directoryName = directoryName;
	    }
}
