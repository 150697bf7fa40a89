/*
 * Draws each row of the bind list from BindScanner's entries. The adapter's items are index
 * strings; each is parsed and looked up with findById. A row shows the app's icon and label from
 * the package manager. Its text is yellow when the folder name appears in brackets in the
 * "excludebind" preference and white otherwise. It is red, showing the raw folder name, when no
 * label can be resolved. ExcludeBindClickListener edits that preference and calls
 * notifyDataSetChanged, so the rows recolor.
 */
package com.telrivia.android.cacheapps2sdcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ExcludeBindAdapter extends ArrayAdapter<String> {

	final CacheApps2SDCardExcludeBind owner;
	private final Context context;
	private final String[] items;
	private final int layoutResId;

    public ExcludeBindAdapter(CacheApps2SDCardExcludeBind activity, Context context, int layoutResourceId, String[] objects) {
        super(context, layoutResourceId, objects);
        owner=activity;
        this.context = context;
        this.items = objects;
        this.layoutResId = layoutResourceId;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Inflates a new row on every call and ignores convertView, which is why the ViewHolder
    	// lint warning is suppressed.
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutResId, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewRL1);
        TextView textView = (TextView) rowView.findViewById(R.id.textViewRL1);

        // Each item must parse as an int that matches an entry index; otherwise parseInt throws or
        // findById returns null.
        int index=Integer.parseInt(items[position]);
        String packageName=BindScanner.findById(index).packageName;
        String directoryName=BindScanner.findById(index).directoryName;
       
        SharedPreferences preference=PreferenceManager.getDefaultSharedPreferences(owner);
        // The brackets stop partial matches: with "[com.ab]" stored, a check for com.a fails
        // because "[com.a]" is not a substring.
        if (preference.getString("excludebind", "").contains("["+BindScanner.findById(index).directoryName+"]")) {
	        textView.setTextColor(Color.YELLOW);	
        } else {
        	textView.setTextColor(Color.WHITE);
        }
        
        String sLabel = null;
        Drawable dIcon = null;
        // Any failure, such as an uninstalled package, leaves the label null. If the icon lookup
        // itself throws, the label is never attempted.
        try {
        	dIcon=getContext().getPackageManager().getApplicationIcon(packageName);
        	ApplicationInfo ai;
    		ai = getContext().getPackageManager().getApplicationInfo(directoryName, 0);
			sLabel = getContext().getPackageManager().getApplicationLabel(ai).toString();
        } catch (Throwable t) {
		}
        if (dIcon!=null) imageView.setImageDrawable(dIcon);
        if (sLabel!=null) {            
            textView.setText(sLabel);
        } else {
        	// Red overrides the yellow or white chosen above and marks a folder whose app label
        	// could not be resolved.
        	textView.setTextColor(Color.RED);
        	textView.setText(directoryName);	
        }
        
        return rowView;
    }

}
