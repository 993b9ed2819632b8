/*
 * Supplies the tone picker with one color swatch per RGB triple in EditImage.FaceColors, each on
 * the theme's gallery item background.
 */
package com.zenvetec.beautifulfacefree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SelToneAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    
    public SelToneAdapter(Context c) {
		// Read in the default gallery item background
		TypedArray styledAttributes = c.obtainStyledAttributes(R.styleable.SelectTone);
		// Index 0 of the SelectTone styleable, or 0 when the attribute is not set.
		mGalleryItemBackground = styledAttributes.getResourceId(0, 0);
		styledAttributes.recycle();
    }

	@Override
    public int getCount() {
        // FaceColors is a flat r, g, b array, so 12 values give 4 items.
        return EditImage.FaceColors.length/3;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View retval = LayoutInflater.from(parent.getContext()).inflate( R.layout.toneitem, null );
    	View cc = retval.findViewById(R.id.color);
    	// Example: position 2 reads FaceColors[6], [7] and [8] as red, green and blue.
    	cc.setBackgroundColor(Color.rgb(EditImage.FaceColors[position*3], EditImage.FaceColors[position*3+1], EditImage.FaceColors[position*3+2]));
    	
    	retval.setBackgroundResource(mGalleryItemBackground);
        return retval;
    }
}
