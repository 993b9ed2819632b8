/*
 * Drives the editor activity through its modes on generated pictures. Open waits for the picture
 * to load, tapSkin enters crop mode, tone crops with OK or skips and waits for the toned picture,
 * and a further OK reaches share mode, where save and send write JPEGs. The helpers are static so
 * BillingTest can use them, and each wait goes through Device.waitFor, which runs the main looper
 * while the editor works on other threads. Picture sizes are chosen so that crop frames and output
 * sizes can be worked out by hand.
 */
package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private String picture;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Red rises from 200 at x = 0 to 229 at x = 119, while green and blue stay fixed.
		picture = Device.picture("face.png", 120, 80, (x, y) -> Color.rgb(200 + x / 4, 150, 120));
	}

	/** Opens the picture and waits until it is loaded. */
	static EditImage open(String path) throws InterruptedException {
		EditImage editor = Device.editor(path);
		// isFinishing lets the wait end for a picture that fails to load.
		Device.waitFor(() -> editor.fFit || editor.isFinishing());
		return editor;
	}

	static Bitmap shown(EditImage editor) {
		// The cast throws if the view holds anything but a BitmapDrawable.
		return ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap();
	}

	static boolean visible(EditImage editor, int id) {
		return editor.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the skin at the middle of the picture. */
	static void tapSkin(EditImage editor) {
		float[] middle = { editor.getWidth() / 2, editor.getHeight() / 2 };
		// The middle, in picture coordinates, is mapped through the view's matrix because touches
		// arrive in view coordinates.
		editor.imageView.matrix.mapPoints(middle);
		Device.touch(editor.imageView, MotionEvent.ACTION_DOWN, middle[0], middle[1]);
		Device.touch(editor.imageView, MotionEvent.ACTION_UP, middle[0], middle[1]);
	}

	/** Crop (OK or Skip), then waits for the toned picture. */
	static void tone(EditImage editor, int button) throws InterruptedException {
		editor.findViewById(button).performClick();
		// Waits for the very processedImage object to be shown, so a drawable left over from
		// before can't end the wait.
		Device.waitFor(() -> editor.processedImage != null && editor.imageView.getDrawable() != null
				&& shown(editor) == editor.processedImage);
	}

	/** From no-face mode through crop and tone to share mode. */
	static EditImage toShare(String path) throws InterruptedException {
		EditImage editor = open(path);
		tapSkin(editor);
		tone(editor, R.id.ok);
		// This is the OK of tone mode, which moves on to share mode.
		editor.findViewById(R.id.ok).performClick();
		return editor;
	}

	@Test
	public void aPictureWithoutAFaceAsksForATapThenCrops() throws Exception {
		EditImage editor = open(picture);
		assertTrue(visible(editor, R.id.noface));
		assertEquals(View.GONE, editor.findViewById(R.id.bottombar).getVisibility());
		assertFalse(editor.isCropMode());

		tapSkin(editor);
		assertTrue(editor.isCropMode());
		assertTrue(visible(editor, R.id.okcancel));
		assertEquals("Drag the frame or its corners to crop the face, then tap OK.",
				((TextView) editor.findViewById(R.id.tap_text)).getText().toString());
		// With no proportion set, the frame takes the full 80 height at a width of 60, centred:
		// left = (120 - 60) / 2 = 30.
		assertEquals(new RectF(30, 0, 90, 80), editor.getCropRect());
	}

	@Test
	public void okCropsToTheRectangleAndSkipKeepsTheSize() throws Exception {
		EditImage cropped = open(picture);
		tapSkin(cropped);
		tone(cropped, R.id.ok);
		assertTrue(visible(cropped, R.id.colorsbar));
		assertEquals(60, shown(cropped).getWidth());
		// OK gives the 60x80 frame; the skip below keeps all 120 columns.
		assertEquals(80, shown(cropped).getHeight());

		EditImage skipped = open(picture);
		tapSkin(skipped);
		tone(skipped, R.id.cancel);
		assertTrue(visible(skipped, R.id.colorsbar));
		assertEquals(120, shown(skipped).getWidth());
	}

	@Test
	public void theCropRectFollowsTheChosenProportionAndStaysInside() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putString("cropprop", "1").commit();
		EditImage editor = open(picture);
		tapSkin(editor);
		RectF rect = editor.getCropRect();
		// Proportion 1 is square: 80 by 80, centred at (120 - 80) / 2 = 20.
		assertEquals(new RectF(20, 0, 100, 80), rect);

		// drag the middle far to the right: the rect stops at the image's edge
		float[] middle = { rect.centerX(), rect.centerY() };
		editor.imageView.matrix.mapPoints(middle);
		Device.touch(editor.imageView, MotionEvent.ACTION_DOWN, middle[0], middle[1]);
		Device.touch(editor.imageView, MotionEvent.ACTION_MOVE, middle[0] + 200, middle[1]);
		Device.touch(editor.imageView, MotionEvent.ACTION_UP, middle[0] + 200, middle[1]);
		// Clamped at the right edge, the 80-wide frame runs from 40 to 120.
		assertEquals(new RectF(40, 0, 120, 80), editor.getCropRect());

		// drag the bottom-right corner in: it stays square
		float[] corner = { 120, 80 };
		editor.imageView.matrix.mapPoints(corner);
		// fitScale turns picture units into view units, so the move below is 30 by 20 picture
		// pixels.
		float scale = editor.imageView.fitScale;
		Device.touch(editor.imageView, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
		Device.touch(editor.imageView, MotionEvent.ACTION_MOVE, corner[0] - 30 * scale, corner[1] - 20 * scale);
		rect = editor.getCropRect();
		assertEquals(40, rect.left, 0.01);
		assertEquals(0, rect.top, 0.01);
		assertEquals(50, rect.width(), 0.01);
		// Moving the corner to (90, 60) would give 50 by 60; kept square, the frame is 50 by 50
		// with its top-left still at (40, 0).
		assertEquals(50, rect.height(), 0.01);
	}

	@Test
	public void aNewProportionFromSettingsRefitsTheFrameOfAPictureWithoutAFace() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putString("cropprop", "1").commit();
		EditImage editor = open(Device.picture("wide.png", 200, 160, (x, y) -> Color.rgb(200 + x / 8, 150, 120)));
		tapSkin(editor);
		// Square on 200x160: 160 wide, left = (200 - 160) / 2 = 20.
		assertEquals(new RectF(20, 0, 180, 160), editor.getCropRect());

		assertTrue(shadowOf(editor).clickMenuItem(R.id.settings));
		// Settings runs as a separate activity. The test sets the value there, presses OK, and
		// hands the result back to the editor as the system would.
		Intent settings = shadowOf(editor).getNextStartedActivityForResult().intent;
		Prefs prefs = Robolectric.setupActivity(Prefs.class);
		((ListPreference) prefs.findPreference("cropprop")).setValue("0.75");
		prefs.findViewById(R.id.ok_button).performClick();
		shadowOf(editor).receiveResult(settings, shadowOf(prefs).getResultCode(), null);
		// At 0.75 the frame is 120 wide on the full 160 height, recentred: left = (200 - 120) / 2
		// = 40.
		assertEquals(new RectF(40, 0, 160, 160), editor.getCropRect());

		tone(editor, R.id.ok);
		assertEquals(120, shown(editor).getWidth());
		// Cropping uses the refitted frame, so the toned picture is 120x160.
		assertEquals(160, shown(editor).getHeight());
	}

	@Test
	public void saveWritesAJpegIntoTheAlbumAndScansIt() throws Exception {
		EditImage editor = toShare(picture);
		assertTrue(visible(editor, R.id.share));
		editor.findViewById(R.id.save).performClick();

		File album = new File(Environment.getExternalStorageDirectory(), "ZENVETEC Face Photos/Edited Faces");
		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		// The name is twelve digits with .jpg, and the file starts with the JPEG marker FF D8.
		assertTrue(saved[0].getName().matches("\\d{12}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		// The saved photo is the cropped one, 60 wide.
		assertEquals(60, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals("Saved in ZENVETEC Face Photos/Edited Faces as " + saved[0].getName(),
				ShadowToast.getTextOfLatestToast());
		// The scan reaches the media provider after the click returns, so the test waits until the
		// saved path is recorded.
		Device.waitFor(() -> Device.MediaProvider.scanned.contains(saved[0].getPath()));
	}

	@Test
	public void sendWritesATempJpegAndOffersItAsTheStream() throws Exception {
		EditImage editor = toShare(picture);
		editor.findViewById(R.id.send).performClick();

		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send the photo with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The temp copy keeps the source's base name, face, with a .jpg ending.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Example Face Photos/temp/face.jpg"), file);
		assertEquals(60, BitmapFactory.decodeFile(file.getPath()).getWidth());
	}

	@Test
	public void withoutStorageSaveAndSendShowTheSdCardToast() throws Exception {
		EditImage editor = toShare(picture);
		// Storage is unmounted only after share mode is reached, so the check tested is the one at
		// save and send.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		editor.findViewById(R.id.save).performClick();
		assertEquals("The SD card is not available. Mount it and try again.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		editor.findViewById(R.id.send).performClick();
		assertEquals("The SD card is not available. Mount it and try again.", ShadowToast.getTextOfLatestToast());
		// No chooser is started without storage.
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	/** Opens the picture on a device whose memory class is 1 MB: a budget of 76,800 pixels. */
	static EditImage openOnSmallHeap(String path) throws InterruptedException {
		ActivityController<EditImage> controller = Device.editorController(path);
		// Set before setup() creates the activity, so the small memory class is in place when
		// loading starts.
		shadowOf(controller.get().getSystemService(ActivityManager.class)).setMemoryClass(1);
		EditImage editor = controller.setup().get();
		Device.waitFor(() -> editor.fFit || editor.isFinishing());
		return editor;
	}

	@Test
	public void decodingKeepsToTheMemoryBudgetAndTurnsByExif() throws Exception {
		// 400x300 is scaled by 0.8
		EditImage big = openOnSmallHeap(Device.picture("big.png", 400, 300, (x, y) -> Color.GRAY));
		// 400x300 is 120,000 pixels, over the budget; scaling each side by 0.8 leaves 0.64 of
		// that, 76,800, as 320x240.
		assertEquals(320, big.initialImage.getWidth());
		assertEquals(240, big.initialImage.getHeight());
		// Decoded at two bytes per pixel.
		assertEquals(Bitmap.Config.RGB_565, big.initialImage.getConfig());

		// 800x600 is subsampled by 2, then the 400x300 is scaled by 0.8
		EditImage bigger = openOnSmallHeap(Device.picture("bigger.png", 800, 600, (x, y) -> Color.GRAY));
		assertEquals(320, bigger.initialImage.getWidth());
		assertEquals(240, bigger.initialImage.getHeight());

		String path = Device.picture("turned.jpg", 120, 80, (x, y) -> Color.GRAY);
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		EditImage turned = open(path);
		// ROTATE_90 swaps the sides: 120x80 loads as 80x120.
		assertEquals(80, turned.initialImage.getWidth());
		assertEquals(120, turned.initialImage.getHeight());
	}

	@Test
	@Config(shadows = Device.LowMemory.class)
	public void runningOutOfMemoryAtEveryScaleShowsTheErrorAndFinishes() throws Exception {
		String path = Device.picture("big.png", 400, 300, (x, y) -> Color.GRAY);
		// Every scaled bitmap and copy now throws OutOfMemoryError, so each smaller scale the
		// editor tries fails too.
		Device.LowMemory.full = true;
		try {
			EditImage editor = openOnSmallHeap(path);
			assertTrue(editor.isFinishing());
			assertEquals("The photo could not be loaded.", ShadowToast.getTextOfLatestToast());
		} finally {
			// The flag is static, so it is cleared even when an assertion fails, which keeps it
			// from reaching later tests.
			Device.LowMemory.full = false;
		}
	}

	@Test
	public void theMenuOpensSettingsAndAbout() throws Exception {
		EditImage editor = open(picture);
		assertTrue(shadowOf(editor).clickMenuItem(R.id.settings));
		// Settings is started for a result, which the proportion test hands back; About is started
		// plainly.
		assertEquals(Prefs.class.getName(),
				shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(shadowOf(editor).clickMenuItem(R.id.about));
		assertEquals(About.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFileThatCantBeDecodedShowsTheErrorAndFinishes() throws Exception {
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.jpg");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a picture".getBytes());
		}
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder
		EditImage editor = open(bad.getPath());
		// Text bytes in a .jpg file make loading fail, and the editor finishes with the load
		// error.
		assertTrue(editor.isFinishing());
		assertEquals("The photo could not be loaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backStepsThroughTheModes() throws Exception {
		EditImage editor = toShare(picture);
		editor.onBackPressed(); // share: back to tone
		assertTrue(visible(editor, R.id.colorsbar));
		assertFalse(visible(editor, R.id.share));

		editor.onBackPressed(); // tone: the original again, asking for the skin
		Device.waitFor(() -> visible(editor, R.id.noface));
		// Back from tone shows the uncropped original, 120 wide.
		assertEquals(120, shown(editor).getWidth());

		tapSkin(editor);
		editor.onBackPressed(); // crop: leaves the editor
		// Back in crop mode leaves the editor rather than returning to the prompt.
		assertTrue(editor.isFinishing());
	}
}
