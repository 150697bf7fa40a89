/*
 * Builds the exclude-only list by walking CacheApps2SDCard/data/data under cacheRoot. It adds an
 * OnlyBindEntry, numbered from 1, for each directory inside a package folder whose path contains
 * "excludebind". load resets count, lastPath, lastName and the list before scanning and must run
 * before findById, which returns null for an unknown index.
 */
package com.telrivia.android.cacheapps2sdcard;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class OnlyBindScanner {
    public static ArrayList<OnlyBindEntry> entries;
    static CacheApps2SDCardExcludeBindOnly activity=new CacheApps2SDCardExcludeBindOnly();
    static int count=0;
    static String lastPath="?excludebind?";
    static String lastName="";
	
    public static OnlyBindEntry findById(int id) 
    {
        for (Iterator<OnlyBindEntry> iterator= entries.iterator(); iterator.hasNext();) {              
            OnlyBindEntry entry = iterator.next();
            if(entry.index == id) {
                return entry;
            }
        }
        return null;
    }
    
    public static void load() {
			count=0;
			lastPath="?excludebind?";
			lastName="";
	        entries=new ArrayList<>();
			String searchPath=CacheApps2SDCardExcludeBindOnly.cacheRoot+"/CacheApps2SDCard/data/data"; 
	        scanDirectory(new File(searchPath));
	}

    public static void scanDirectory(final File f) {        
         final File[] files = f.listFiles();                 
         if (files == null) {
        	 return;
         }
          for(int i=0;i<files.length;i++)
          {
        	  File file = files[i];
        	  if(file.isDirectory()) {
        		  // Entering a new package folder records its path plus a slash, and its name. The
        		  // folder itself is never added, because its own path lacks that trailing slash.
        		  if(file.getPath().contains("/CacheApps2SDCard/data/data/")&&!file.getPath().contains(lastPath)) {
        			  lastPath=file.getPath()+"/";
        			  lastName=file.getName();
        		  }

				  // Example: .../data/data/com.x/excludebind contains ".../com.x/" and
				  // "excludebind", so it adds an entry named com.x, while .../com.x/cache is
				  // passed over.
				  if(file.getPath().contains("/CacheApps2SDCard/data/data/")&&file.getPath().contains(lastPath)) {
					  if(file.getPath().contains("excludebind")) {
						  count++;
						  entries.add(new OnlyBindEntry(activity, count, lastName, lastName));
					  }
				  }
        	      scanDirectory(file);
        	  } else if (file.getName().endsWith(".png")) {
        		  
        	  } 
          }
    }

}
