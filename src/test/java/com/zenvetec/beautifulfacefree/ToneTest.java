package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
	private EditImage editor;

	/** Black and white bands around skin of (230,190,150), toned uncropped. */
	@Before
	public void setUp() throws Exception {
		Device.setUp();
		String picture = Device.picture("face.png", 120, 80,
				(x, y) -> x < 10 ? Color.BLACK : x >= 110 ? Color.WHITE : Color.rgb(230, 190, 150));
		editor = EditorTest.open(picture);
		EditorTest.tapSkin(editor);
		EditorTest.tone(editor, R.id.cancel);
	}

	@Test
	public void toneStartsAtTheNearestSwatchAndASwatchTapRetones() throws Exception {
		assertEquals(1, editor.sel_colors.getSelectedItemPosition());
		assertEquals(Color.rgb(229, 194, 152), editor.processedImage.getPixel(60, 40));
		assertEquals(Color.BLACK, editor.processedImage.getPixel(0, 40));
		assertEquals(Color.WHITE, editor.processedImage.getPixel(119, 40));

		Device.touch(editor.imageView, MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(editor.initialImage, EditorTest.shown(editor));
		Device.touch(editor.imageView, MotionEvent.ACTION_UP, 1, 1);
		assertSame(editor.processedImage, EditorTest.shown(editor));

		Bitmap first = editor.processedImage;
		editor.sel_colors.performItemClick(null, 0, 0);
		Device.waitFor(() -> editor.processedImage != first && editor.imageView.getDrawable() != null);
		assertEquals(Color.rgb(255, 220, 177), editor.processedImage.getPixel(60, 40));
	}

	@Test
	public void smoothingPreviewsWithTheBarAndOkAppliesItWhereCancelDoesNot() throws Exception {
		editor.findViewById(R.id.ok).performClick();
		int edge = editor.processedImage.getPixel(10, 40);

		editor.findViewById(R.id.filter).performClick();
		assertTrue(EditorTest.visible(editor, R.id.filterbar));
		int preview10 = Color.red(EditorTest.shown(editor).getPixel(10, 40));
		assertTrue(preview10 < Color.red(edge));
		editor.filterStrength.setProgress(30);
		editor.onProgressChanged(editor.filterStrength, 30, true);
		assertTrue(Color.red(EditorTest.shown(editor).getPixel(10, 40)) < preview10);

		editor.findViewById(R.id.cancel).performClick();
		assertTrue(EditorTest.visible(editor, R.id.share));
		assertEquals(edge, editor.processedImage.getPixel(10, 40));

		editor.findViewById(R.id.filter).performClick();
		editor.findViewById(R.id.ok).performClick();
		Device.waitFor(() -> editor.imageView.getDrawable() != null);
		assertTrue(EditorTest.visible(editor, R.id.share));
		assertSame(editor.processedImage, EditorTest.shown(editor));
		assertTrue(Color.red(editor.processedImage.getPixel(10, 40)) < Color.red(edge));
		assertEquals(edge, editor.processedImage.getPixel(60, 40));
	}
}
