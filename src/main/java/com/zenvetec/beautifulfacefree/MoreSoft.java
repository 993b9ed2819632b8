/*
 * Decides, on each exit or back press, whether to offer the publisher's other apps. It counts
 * calls and records the first-call time in the private "moresoft" preferences. When no prompt is
 * due, app_stoped finishes the action itself; otherwise showMoreSoftDialog takes it over. The
 * dialog's third button stores ms_dontshowagain, after which app_stoped never prompts again.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Prompt offering the publisher's other apps when the user leaves. Every path ends in processExit
 * or processBackButton, either here or from the dialog, by a button or on cancel.
 */
public class MoreSoft {
	/**
	 * Checked against the stored first-call time in milliseconds: 1 * 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final int DAYS_UNTIL_PROMPT = 1;//Min number of days
	private static final int LAUNCHES_UNTIL_PROMPT = 1;//Min number of launches
	
	public static void app_stoped(final ContactPhotoActivity mContext, final boolean onExit) {
		final SharedPreferences prefs = mContext.getSharedPreferences("moresoft", Context.MODE_PRIVATE);
		if (prefs.getBoolean("ms_dontshowagain", false)) {
			if (onExit) {
				mContext.processExit();
	    	} else {
	    		mContext.processBackButton();
	    	}
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("ms_launch_count", 0) + 1;
		editor.putLong("ms_launch_count", launch_count);

		// Get date of first launch
		long date_firstLaunch = prefs.getLong("ms_date_firstlaunch", 0);
		boolean dlgOn=false;
		// The count starts at 1, so it always meets LAUNCHES_UNTIL_PROMPT of 1. On the first call
		// date_firstLaunch is still 0, so the time test compares against 86,400,000 ms and also
		// passes. The dialog therefore shows at once unless ContactPhotoActivity.noStore is set.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			if (!ContactPhotoActivity.noStore) {
				if (System.currentTimeMillis() >= date_firstLaunch +
						(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					showMoreSoftDialog(mContext,editor,onExit);
					dlgOn=true;
				}
			}
		}

		// Save date of first launch
		if (date_firstLaunch == 0) {
	    	editor.putLong("ms_date_firstlaunch", System.currentTimeMillis());
		}
		// The dialog is already showing when this commit runs. The same editor was handed to the
		// dialog, whose third button commits it again with ms_dontshowagain.
		editor.commit();
		// dlgOn records that the dialog now owns finishing the action. Without this check, the
		// exit or back action would run twice.
		if (!dlgOn) {
			if (onExit) {
				mContext.processExit();
	    	} else {
	    		mContext.processBackButton();
	    	}
		}
	}

	public static void showMoreSoftDialog(final ContactPhotoActivity mContext,final SharedPreferences.Editor editor,final boolean onExit){
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getString(R.string.moresoft_label));
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(14, 14, 14, 14);
		TextView tv = new TextView(mContext);
		tv.setText(mContext.getString(R.string.askmoresoft));
		
		tv.setWidth(240);
	    tv.setPadding(4, 0, 4, 10);
	    ll.addView(tv);
	    
	    Button b1 = new Button(mContext);
	    b1.setText(mContext.getString(R.string.yes));
	    b1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ContactPhotoActivity.moreSoftMarketAddress)));
	            dialog.dismiss();
	            if (onExit) {
					mContext.processExit();
		    	} else {
		    		mContext.processBackButton();
		    	}
	        }
	    });
	    ll.addView(b1);

	    final Button b2 = new Button(mContext);
	    b2.setText(mContext.getString(R.string.later));
	    final View.OnClickListener later = new View.OnClickListener() {
	        public void onClick(View v) {
	            dialog.dismiss();
	            if (onExit) {
					mContext.processExit();
		    	} else {
		    		mContext.processBackButton();
		    	}
	        }
	    };
	    b2.setOnClickListener(later);
	    ll.addView(b2);

	    Button b3 = new Button(mContext);
	    b3.setText(mContext.getString(R.string.norate));
	    b3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (editor != null) {
	                editor.putBoolean("ms_dontshowagain", true);
	                editor.commit();
	            }
	            dialog.dismiss();
	            if (onExit) {
					mContext.processExit();
		    	} else {
		    		mContext.processBackButton();
		    	}
	        }
	    });
	    ll.addView(b3);

	    // Back, or a tap outside, cancels the dialog as Later does.
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface d) {
	            later.onClick(b2);
	        }
	    });

	    dialog.setContentView(ll);
	    dialog.show();
	}
}
