/*
 * Checks for root on a background thread by starting su, sending id, and reading one line. The
 * check counts as passed when that line contains uid=0. A first attempt uses ProcessBuilder. If it
 * did not report root, a second attempt uses Runtime.exec. The task's result is always null.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class RootCheckTask extends AsyncTask<String, String, String> {
	
	final CacheApps2SDCardActivity activity;

	RootCheckTask(CacheApps2SDCardActivity activity) {
		this.activity = activity;
	}

	public String checkRootAccess(String... uri) {
        boolean rootOK1 = false;
        boolean rootOK2 = false;
        
        try {
        	Process p = new ProcessBuilder("su").start();
    	  	DataOutputStream dout = new DataOutputStream(p.getOutputStream());
    	  	BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    	  	// id prints a line such as uid=0(root) gid=0(root) for root, and only the first output
    	  	// line is checked.
    	  	dout.writeBytes("id\n");
    	  	dout.flush();
    	  	boolean flag_rt1 = false;
    	  	String line1 = "";
    	  	// readLine blocks until su writes a line or closes its output. A null result, as when
    	  	// su exits without output, counts as no root.
    	  	line1 = in.readLine();
    	  	if (line1 != null) {
    	  		flag_rt1 = line1.contains("uid=0");
    	  	}
    	  	if (flag_rt1 == true) {
    	  		rootOK1 = true;
    	  	} else {
    	  		rootOK1 = false;
    	  	}

    	  	// Sending exit ends the su shell so that waitFor can return before the process is
    	  	// destroyed.
    	  	dout.writeBytes("exit\n");
			dout.flush();
			dout.close();
			p.waitFor();
			p.destroy();
    	  	
    	} catch (IOException e) {
    	} catch (InterruptedException e) {
    	} catch (Exception e) {
    		// IOException and InterruptedException leave rootOK1 false and fall through to the
    		// second attempt. Any other exception returns null at once and skips it.
    		return null;
    	}

        // fall back to Runtime.exec when the first attempt did not report root
        if (rootOK1 == false) {
    		try {
    			// Same sequence as the first attempt, started through Runtime.exec instead.
    			Process p2 = Runtime.getRuntime().exec("su");
    	  	  	DataOutputStream dout2 = new DataOutputStream(p2.getOutputStream());
    	  	  	BufferedReader in2 = new BufferedReader(new InputStreamReader(p2.getInputStream()));

        	  	dout2.writeBytes("id\n");
        	  	dout2.flush();
        	  	boolean flag_rt2 = false;
        	  	String line2 = "";
        	  	line2 = in2.readLine();
        	  	if (line2 != null) {
        	  		flag_rt2 = line2.contains("uid=0");
        	  	}
        	  	if (flag_rt2 == true) {
        	  		rootOK2 = true;
        	  	} else {
        	  		rootOK2 = false;
        	  	}
	  		    dout2.writeBytes("exit\n");
	  			dout2.flush();
	  			dout2.close();
	  			p2.waitFor();
	  			p2.destroy();

        	} catch (IOException f) {
        		// IO or interrupt failures count as no root. Other exceptions are ignored and
        		// rootOK2 keeps its last value.
        		rootOK2 = false;
        	} catch (InterruptedException f) {
        		rootOK2 = false;
        	} catch (Exception f) {
        	}
        }
	    return null;
	}

    public void onRootCheckFinished(String result) {
    	super.onPostExecute(result);
    }

    public void publishRootProgress(String... progress) {
    	super.onProgressUpdate(progress);
    }


    @Override
    public String doInBackground(String... uri) {
        return checkRootAccess(uri);
    }

    @Override
    public void onPostExecute(String result) {
        onRootCheckFinished(result);
    }
    
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(String... progress) {
        publishRootProgress(progress);
    }

}
