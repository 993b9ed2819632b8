/*
 * Runs the app headless. main runs this class's single test through JUnitCore, prints each
 * failure's trace to stderr and exits with 0 on success or 1 otherwise. launch finds the launcher
 * activity from the package manager and builds it with its launch intent. It then prints the
 * title, each button label on the main view and the name of the stored background.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the app in Robolectric, its host. It starts the manifest's launcher activity as
 * a device would, with external storage mounted, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class name comes from the manifest at run time; asSubclass throws if it is
		// not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

		System.out.println(activity.getTitle());
		ViewGroup main = activity.findViewById(R.id.mainview_id);
		// Only direct children of the main view that are Buttons are printed, in layout order.
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof Button) {
				System.out.println("[" + ((Button) main.getChildAt(i)).getText() + "]");
			}
		}
		String[] textures = activity.getResources().getStringArray(R.array.background_entries);
		// The stored background index picks the entry name, so it must lie within the
		// background_entries array.
		System.out.println("Background: " + textures[Prefs.getBackground(activity)]);
	}
}
