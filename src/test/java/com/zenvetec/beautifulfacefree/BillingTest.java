/*
 * Tests the watermark question that save asks in the free build, and the purchase path behind a
 * yes, on an editor already brought to share mode. ContactPhotoActivity's static flags pick the
 * path for each test, and tearDown sets them back so that no test leaves them for another. The
 * number of files in the album shows whether a save went through.
 */
package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private EditImage editor;
	private File album;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		album = new File(Environment.getExternalStorageDirectory(), "ZENVETEC Face Photos/Edited Faces");
		// A 120x80 picture of one flat colour, which EditorTest.toShare takes through crop and
		// tone into share mode.
		editor = EditorTest.toShare(Device.picture("face.png", 120, 80, (x, y) -> 0xffc89678));
	}

	@After
	public void tearDown() {
		ContactPhotoActivity.noWaterMarks = true;
		ContactPhotoActivity.inAppPurchase = false;
	}

	private static int saved(File album) {
		// A missing album counts as no saves.
		return album.exists() ? album.list().length : 0;
	}

	/** Taps save, which waits for the watermark dialog, and answers it. */
	private void saveAnswering(int button) {
		ShadowAlertDialog.reset();
		int before = saved(album);
		editor.findViewById(R.id.save).performClick();
		// The count is unchanged: nothing is written before the question is answered.
		assertEquals(before, saved(album));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The free version puts a watermark on the photo. Buy the version without it?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		// Runs what the button posted to the main looper, such as the save.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withWatermarksOnNoSavesTheWatermarkedPicture() {
		ContactPhotoActivity.noWaterMarks = false;
		saveAnswering(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, saved(album));
	}

	@Test
	public void yesAsksTheStoreWhichSellsNothingUntilAPurchaseGoesThrough() {
		ContactPhotoActivity.noWaterMarks = false;
		ContactPhotoActivity.inAppPurchase = true;
		saveAnswering(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Restoring your purchases…", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		// The first yes restores from the store, which has sold nothing yet, so the database is
		// empty and no photo is saved.
		assertEquals(0, new PurchaseDatabase(editor).queryAllPurchasedItems().getCount());
		assertEquals(0, saved(album));

		ShadowToast.reset();
		saveAnswering(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ShadowToast.shownToastCount()); // restored once
		assertEquals(0, saved(album));

		// A PURCHASED answer is written to the database, after which save asks nothing and writes
		// the photo.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "face_fix_saver", 1, 0, "");
		ShadowAlertDialog.reset();
		editor.findViewById(R.id.save).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, saved(album));
	}

	@Test
	public void inAppPurchaserChecksOnlyWhatWasPurchased() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		InAppPurchaser purchaser = new InAppPurchaser(activity);
		purchaser.inAppPurchase("pro");
		shadowOf(Looper.getMainLooper()).idle();
		// The purchaser keeps its flag in its own preferences file, not in the activity's.
		assertTrue(activity.getSharedPreferences("com.ctoik.inappprefs", 0).getBoolean("db_initialized", false));
		assertFalse(purchaser.check("pro"));
		assertFalse(purchaser.checkAny());

		ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, "pro", 1, 0, "");
		assertFalse(purchaser.checkAny());
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "pro", 1, 0, "");
		// PRO finds the pro row, so ids match without regard to case.
		assertTrue(purchaser.check("PRO"));
		assertFalse(purchaser.check("other"));
		assertTrue(purchaser.checkAny());

		assertNotNull(purchaser.onCreateDialog(1));
		assertNotNull(purchaser.onCreateDialog(2));
		// Dialog ids 1 and 2 are built; 3 gives null.
		assertNull(purchaser.onCreateDialog(3));
		purchaser.onDestroy();
	}
}
