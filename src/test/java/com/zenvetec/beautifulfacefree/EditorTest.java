package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void explore() throws Exception {
		String path = Device.picture("a.png", 120, 80, (x, y) -> x < 60 ? Color.rgb(200, 150, 120) : Color.rgb(40, 60, 200));
		EditImage editor = Device.editor(path);
		View noface = editor.findViewById(R.id.noface);
		Device.waitFor(() -> editor.initialImage != null);
		System.out.println("size " + editor.initialImage.getWidth() + "x" + editor.initialImage.getHeight() + " " + editor.initialImage.getConfig());
		System.out.println("pixel " + Integer.toHexString(editor.initialImage.getPixel(10, 10)) + " " + Integer.toHexString(editor.initialImage.getPixel(100, 10)));
		System.out.println("noface vis " + noface.getVisibility() + " view " + editor.imageView.getWidth() + "x" + editor.imageView.getHeight());
		EditImageView v = editor.imageView;
		for (int id : new int[]{R.id.tap_text, R.id.bottombar, R.id.okcancel, R.id.share, R.id.noface, R.id.sel_colors, R.id.filter, R.id.filter_strength, R.id.buttons, R.id.image_view}) {
			View w = editor.findViewById(id);
			System.out.println(editor.getResources().getResourceEntryName(id) + " top " + w.getTop() + " h " + w.getHeight() + " vis " + w.getVisibility());
		}
		System.out.println("root " + editor.getWindow().getDecorView().getHeight());
		Device.touch(v, MotionEvent.ACTION_DOWN, 50, 50);
		Device.touch(v, MotionEvent.ACTION_UP, 50, 50);
		System.out.println("crop " + editor.isCropMode() + " " + editor.getCropRect());
		editor.findViewById(R.id.ok).performClick();
		Device.waitFor(() -> editor.processedImage != null);
		Bitmap shown = ((BitmapDrawable) v.getDrawable()).getBitmap();
		System.out.println("shown " + shown.getWidth() + "x" + shown.getHeight() + " " + Integer.toHexString(editor.processedImage.getPixel(5, 5)));
	}
}
