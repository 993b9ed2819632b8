/*
 * Shows the settings screen built from R.xml.settings, with an OK button that closes it. Static
 * helpers read and write the same values in the default SharedPreferences.
 */
package com.zenvetec.beautifulfacefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class Prefs extends PreferenceActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings);

        setContentView(R.layout.prefs);
        // R.layout.prefs must contain ok_button; otherwise findViewById returns null and
        // setOnClickListener throws.
        Button okBtn = (Button)findViewById(R.id.ok_button);
        okBtn.setOnClickListener(this);
	}

	public static float getCropProp(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // With nothing stored the proportion is 0.75. A stored non-numeric string makes
	    // Float.valueOf throw NumberFormatException.
	    String  cropprop = prefs.getString("cropprop", "0.75");
	    return Float.valueOf(cropprop).floatValue();
	}

	public static int getBackground(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // The background index is kept as a string, default "0", which is why setBackground writes
	    // it with Integer.toString.
	    String  background = prefs.getString("background", Integer.toString(0));
	    return Integer.parseInt(background);
	}
	
	public static void setBackground(Context context, int bkg) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("background", Integer.toString(bkg));
	    editor.commit();
	}
	
	public static boolean getVibration(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean  vibration = prefs.getBoolean("vibration", false);
	    return vibration;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    	case R.id.ok_button:
	    		finish();
	    		break;
		}
	}
}
