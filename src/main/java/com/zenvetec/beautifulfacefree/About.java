/*
 * Shows, as its whole screen, one padded text view that reads the app's name, a space, and the
 * package's version name.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts empty, so a failed package lookup still leaves the name followed by a space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(getString(R.string.app_name) + " " + version);
		setContentView(text);
	}
}
