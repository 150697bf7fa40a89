/*
 * Shows the please-donate screen and sends its one button to the store listing of the donate
 * package. onCreate inflates the layout and wires the button to this activity, and onClick then
 * picks the action by the clicked view's id.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Asks the user to donate for the donate version, which lifts the limit of 10 exclusions. The
 * button opens the donate package's store page.
 */
public class CacheApps2SDCardPleaseDonate extends Activity implements View.OnClickListener {
    Button donateButton;

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.buttonPD1:
	        {
	    		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
	    				Uri.parse("market://details?id=com.telrivia.android.cacheapps2sdcard.donate"));
	    		// FLAG_ACTIVITY_NEW_TASK opens the store in its own task rather than on top of
	    		// this screen's stack.
	    		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(marketIntent);
	    		break;
	        }
        }
    }

    @Override
    public void onCreate( Bundle state ) {
        super.onCreate( state );
        setContentView(R.layout.pleasedonate);
        donateButton = (Button) findViewById(R.id.buttonPD1);
        donateButton.setOnClickListener(this);
    }
}
