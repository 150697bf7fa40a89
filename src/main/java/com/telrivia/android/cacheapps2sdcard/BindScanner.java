/*
 * Walks the CacheApps2SDCard/data/data tree under cacheRoot and records each package folder found
 * directly under it as a BindEntry, numbered from 1. load resets the shared static state and must
 * run before findById, because entries stays null until then. findById scans the list linearly and
 * returns null for an unknown index.
 */
package com.telrivia.android.cacheapps2sdcard;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class BindScanner {
    public static ArrayList<BindEntry> entries;
    static CacheApps2SDCardExcludeBind owner=new CacheApps2SDCardExcludeBind();
    static int count=0;
    static String lastPath="?excludebind?";
	
    public static BindEntry findById(int id) 
    {
        for (Iterator<BindEntry> iterator= entries.iterator(); iterator.hasNext();) {              
            BindEntry entry = iterator.next();
            if(entry.index == id) {
                return entry;
            }
        }
        return null;
    }
    
   	public static void load() {
   		
			count=0;
			lastPath="?excludebind?";
	        entries=new ArrayList<>();
			String searchPath=CacheApps2SDCardExcludeBind.cacheRoot+"/CacheApps2SDCard/data/data"; 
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
        		  // The root path has no trailing slash, so only folders below it match. lastPath
        		  // then holds the current package folder plus a slash, so its subfolders (e.g.
        		  // .../data/data/com.x/cache) are skipped while the depth-first walk is inside
        		  // it.
        		  if(file.getPath().contains("/CacheApps2SDCard/data/data/")&&!file.getPath().contains(lastPath)) {
        			  lastPath=file.getPath()+"/";
        		      count++;
        		      entries.add(new BindEntry(owner, count, file.getName(), file.getName()));
        		  }
        	      scanDirectory(file);
        	  } else if (file.getName().endsWith(".png")) {
        		  
        	  } 
          }
    }

}
