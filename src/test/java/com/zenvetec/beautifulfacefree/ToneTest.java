/*
 * Robolectric tests on the editor's skin tone and smoothing steps. Each test starts from the same
 * 120×80 picture: a black band where x < 10, a white band where x ≥ 110 and skin (230,190,150) in
 * between. The editor is opened on it, the skin is tapped and the tone is reached with cancel.
 * Tests set swatches, the filter bar and OK/cancel. They compare processedImage, initialImage and
 * the shown bitmap through EditorTest helpers, and wait for background work with Device.waitFor. A
 * last test calls FaceProcess.getFaceColor directly with face points near the picture's edges.
 */
package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
	/**
	 * Re-created in setUp before every test, so no state carries over from one test to the next.
	 */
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
		// The toning starts on swatch 1, the one nearest the sampled skin. Skin at (60,40) becomes
		// (229,194,152) while the black and white band pixels stay unchanged.
		assertEquals(1, editor.sel_colors.getSelectedItemPosition());
		assertEquals(Color.rgb(229, 194, 152), editor.processedImage.getPixel(60, 40));
		assertEquals(Color.BLACK, editor.processedImage.getPixel(0, 40));
		assertEquals(Color.WHITE, editor.processedImage.getPixel(119, 40));

		// Holding a finger on the image shows the original picture; lifting it brings back the
		// processed one.
		Device.touch(editor.imageView, MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(editor.initialImage, EditorTest.shown(editor));
		Device.touch(editor.imageView, MotionEvent.ACTION_UP, 1, 1);
		assertSame(editor.processedImage, EditorTest.shown(editor));

		// A retone replaces processedImage with a new bitmap, so the old reference is kept in
		// order to wait for a different one to be shown.
		Bitmap first = editor.processedImage;
		editor.sel_colors.performItemClick(null, 0, 0);
		Device.waitFor(() -> editor.processedImage != first && EditorTest.shown(editor) == editor.processedImage);
		assertEquals(Color.rgb(255, 220, 177), editor.processedImage.getPixel(60, 40));
	}

	@Test
	public void smoothingPreviewsWithTheBarAndOkAppliesItWhereCancelDoesNot() throws Exception {
		// OK accepts the tone first. x = 10 is the first skin column beside the black band, so
		// smoothing pulls its red down.
		editor.findViewById(R.id.ok).performClick();
		int edge = editor.processedImage.getPixel(10, 40);

		editor.findViewById(R.id.filter).performClick();
		assertTrue(EditorTest.visible(editor, R.id.filterbar));
		int preview10 = Color.red(EditorTest.shown(editor).getPixel(10, 40));
		assertTrue(preview10 < Color.red(edge));
		editor.filterStrength.setProgress(30);
		// Moving the bar to 30 re-previews, and the edge pixel darkens further than with the bar's
		// starting value.
		editor.onProgressChanged(editor.filterStrength, 30, true);
		assertTrue(Color.red(EditorTest.shown(editor).getPixel(10, 40)) < preview10);

		// Cancel discards the preview, and the toned edge pixel is back unchanged.
		editor.findViewById(R.id.cancel).performClick();
		assertTrue(EditorTest.visible(editor, R.id.share));
		assertEquals(edge, editor.processedImage.getPixel(10, 40));

		editor.findViewById(R.id.filter).performClick();
		editor.findViewById(R.id.ok).performClick();
		Device.waitFor(() -> EditorTest.shown(editor) != null);
		assertTrue(EditorTest.visible(editor, R.id.share));
		assertSame(editor.processedImage, EditorTest.shown(editor));
		// After OK the edge stays darker, while (60,40), whose neighbours are all the same skin,
		// keeps its toned colour.
		assertTrue(Color.red(editor.processedImage.getPixel(10, 40)) < Color.red(edge));
		assertEquals(edge, editor.processedImage.getPixel(60, 40));
	}

	@Test
	public void aSkippedToneStaysSkippedWhenSmoothingIsCancelledOrAppliesNothing() throws Exception {
		// The tone is changed to swatch 0 and then cancelled, so from here on the untoned picture
		// is the one in use.
		Bitmap first = editor.processedImage;
		editor.sel_colors.performItemClick(null, 0, 0); // toned to (255,220,177)
		Device.waitFor(() -> editor.processedImage != first && EditorTest.shown(editor) == editor.processedImage);
		editor.findViewById(R.id.cancel).performClick(); // skip the tone

		editor.findViewById(R.id.filter).performClick();
		editor.findViewById(R.id.cancel).performClick();
		assertSame(editor.initialImage, EditorTest.shown(editor));

		// Strength 0 with OK applies nothing, so the original bitmap stays on screen, as it does
		// after cancel.
		editor.findViewById(R.id.filter).performClick();
		editor.filterStrength.setProgress(0);
		editor.findViewById(R.id.ok).performClick();
		assertSame(editor.initialImage, EditorTest.shown(editor));

		editor.findViewById(R.id.save).performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ZENVETEC Face Photos/Edited Faces").listFiles();
		// The saved file keeps red close to the original 230, within 4, and not the skipped
		// swatch's 255.
		assertEquals(230, Color.red(BitmapFactory.decodeFile(saved[0].getPath()).getPixel(60, 40)), 4);
	}

	@Test
	@Config(shadows = Device.LowMemory.class)
	public void aSwatchThatRunsOutOfMemoryLeavesNoRecycledPictureToShow() throws Exception {
		// The static flag fills memory only while the swatch is processed; finally clears it even
		// if the wait fails, so later steps run with normal memory.
		Device.LowMemory.full = true;
		try {
			editor.sel_colors.performItemClick(null, 1, 1);
			Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Device.LowMemory.full = false;
		}
		// After the failed retone, a touch and release must show either nothing or a bitmap that
		// has not been recycled.
		Device.touch(editor.imageView, MotionEvent.ACTION_DOWN, 1, 1);
		Device.touch(editor.imageView, MotionEvent.ACTION_UP, 1, 1);
		Bitmap shown = EditorTest.shown(editor);
		assertTrue(shown == null || !shown.isRecycled());

		// With memory back to normal, swatch 0 tones (60,40) to (255,220,177) as usual.
		editor.sel_colors.performItemClick(null, 0, 0);
		Device.waitFor(() -> editor.processedImage != null && EditorTest.shown(editor) == editor.processedImage);
		assertEquals(Color.rgb(255, 220, 177), editor.processedImage.getPixel(60, 40));
	}

	@Test
	public void theFaceColourIsSampledInsideThePictureWhenTheFaceIsAtAnEdge() {
		// The picture is one uniform colour, so any sample taken inside it returns exactly that
		// colour. Placing the midpoint near an edge with a distance of 30 puts part of a sample
		// square outside the picture, and the result must still be the skin.
		int skin = Color.rgb(224, 176, 136);
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
		picture.eraseColor(skin);
		FaceProcess face = new FaceProcess(picture);
		face.facesFound = 1;
		face.distance = 30;
		face.midPoint.set(5, 50); // the left eye's square starts left of the picture
		assertEquals(skin, face.getFaceColor(picture));
		face.midPoint.set(95, 50); // the right eye's square ends right of it
		assertEquals(skin, face.getFaceColor(picture));
		face.midPoint.set(50, 90); // both squares lie below it
		assertEquals(skin, face.getFaceColor(picture));
	}
}
