/*
 * Renders the exclude-only list from OnlyBindScanner's entries, which are the folders that carry
 * an excludebind marker. Each adapter item is an index string, parsed and passed to findById. The
 * row's icon and label come from the package manager. The text color is yellow when "[name]" is in
 * the "excludebind" preference and white when it is not, and red with the bare folder name when no
 * label resolves. ExcludeOnlyClickListener edits that preference and calls notifyDataSetChanged to
 * redraw.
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

public class OnlyBindAdapter extends ArrayAdapter<String> {

	final CacheApps2SDCardExcludeBindOnly activity;
	private final Context context;
	private final String[] items;
	private final int layoutResId;

    public OnlyBindAdapter(CacheApps2SDCardExcludeBindOnly activity, Context context, int layoutResourceId, String[] objects) {
        super(context, layoutResourceId, objects);
        this.activity=activity;
        this.context = context;
        this.items = objects;
        this.layoutResId = layoutResourceId;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Every call inflates a fresh row and convertView is never reused, hence the suppressed
    	// ViewHolder warning.
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutResId, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewRL2);
        TextView textView = (TextView) rowView.findViewById(R.id.textViewRL2);

        // Items must be numeric strings matching an OnlyBindEntry index, or parseInt throws or
        // findById returns null.
        int index=Integer.parseInt(items[position]);
        String packageName= OnlyBindScanner.findById(index).packageName;
        String directoryName= OnlyBindScanner.findById(index).directoryName;
       
        SharedPreferences preference=PreferenceManager.getDefaultSharedPreferences(activity);
        // The name is wrapped in brackets before searching, so "[com.a]" is not found inside
        // "[com.ab]".
        if (preference.getString("excludebind", "").contains("["+ OnlyBindScanner.findById(index).directoryName+"]")) {
	        textView.setTextColor(Color.YELLOW);	
        } else {
        	textView.setTextColor(Color.WHITE);
        }
        
        String sLabel = null;
        Drawable dIcon = null;
        // A throw from either lookup leaves sLabel null. If getApplicationIcon throws, the label
        // is not fetched at all, even for an installed label.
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
        	// Replaces the yellow or white set above, so a folder with no resolvable label always
        	// shows red.
        	textView.setTextColor(Color.RED);
        	textView.setText(directoryName); 	 
        }
        
        return rowView;
    }

}
