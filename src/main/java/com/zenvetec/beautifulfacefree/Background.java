/*
 * Paints the main view's background with the texture saved in Prefs: each texture has a plain and
 * a gradient drawable, and PLAIN uses a colour.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class Background {
	 /**
	  * Overwritten from Prefs on every setBackground call, so the initial 1 holds only until the
	  * first call.
	  */
	 public static int texture =1;
	 public static final int PLAIN = 0;
	 public static final int LEATHER = 1;
	 public static final int JEANS = 2;
	 public static final int WOOD = 3;

	 /**
	  * backgroundGradient picks the _l drawable, or for PLAIN the buttonsbkg colour instead of 0,
	  * which is transparent.
	  */
	 static void setBackground(Activity activity, boolean backgroundGradient){
			View view = activity.findViewById( R.id.mainview_id);
			// Layouts without mainview_id fall back to the first child of the content frame, the
			// root view set by setContentView.
			if(view == null){
				FrameLayout fl = (FrameLayout)activity.findViewById ( android.R.id.content ); 		
				view = fl.getChildAt (0);
				
			}
			if(view != null){

				Background.texture = Prefs.getBackground(activity);
		    	Drawable d; 
		    	// A stored value outside 0–3 matches no case and leaves the current background as
		    	// it is.
		    	switch( Background.texture){
		    	case Background.LEATHER:
				       d = activity.getResources().getDrawable(backgroundGradient ? 
				    		R.drawable.bakgmain_leather_l:R.drawable.bakgmain_leather);
				       view.setBackgroundDrawable(d);		    	
				       break;
		    	case Background.JEANS:
				       d = activity.getResources().getDrawable(backgroundGradient ? 
				    		R.drawable.bakgmain_jeans_l:R.drawable.bakgmain_jeans);
				       view.setBackgroundDrawable(d);		    	
				       break;
		    	case Background.WOOD:
				       d = activity.getResources().getDrawable(backgroundGradient ? 
				    		R.drawable.bakgmain_wood_l:R.drawable.bakgmain_wood);
				       view.setBackgroundDrawable(d);		    	
				       break;
		    	case Background.PLAIN:
				       view.setBackgroundColor(backgroundGradient ? 
				    		activity.getResources().getColor(R.color.buttonsbkg):0);
				       break;
		    	}
			}
	
	 }
}
