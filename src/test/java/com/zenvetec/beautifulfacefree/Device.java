package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the device's state (storage, pictures) and waiting for the app's worker threads.
 */
class Device {

	/**
	 * Mounts external storage, installs the media provider, and starts the temp folder anew as
	 * the app's process would.
	 */
	static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider.scanned.clear();
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
		ContactPhotoActivity.tempManager = new TempManager(ContactPhotoActivity.folderName);
	}

	/**
	 * The device's media provider: it records the files that it is asked to scan, and answers
	 * each with a media Uri.
	 */
	public static class MediaProvider extends ContentProvider {
		static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Writes a PNG (a JPEG for a name ending .jpg) of the given size, the colour of each pixel given by paint(x, y). */
	static String picture(String name, int width, int height, Paint paint) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				bitmap.setPixel(x, y, paint.color(x, y));
			}
		}
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	interface Paint {
		int color(int x, int y);
	}

	/**
	 * A device out of memory while full is set: a scaled bitmap or a copy throws
	 * OutOfMemoryError. Used through @Config(shadows = Device.LowMemory.class).
	 */
	@Implements(Bitmap.class)
	public static class LowMemory extends ShadowLegacyBitmap {
		static volatile boolean full;

		@Implementation
		protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
			if (full) {
				throw new OutOfMemoryError();
			}
			return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
		}

		@Implementation
		@Override
		protected Bitmap copy(Bitmap.Config config, boolean mutable) {
			if (full) {
				throw new OutOfMemoryError();
			}
			return super.copy(config, mutable);
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The editor on a picture, as ContactPhotoActivity.loadImage starts it. */
	static ActivityController<EditImage> editorController(String path) {
		Intent intent = new Intent(context(), EditImage.class);
		intent.putExtra(EditImage.KEY_IMAGEPATH, path);
		return Robolectric.buildActivity(EditImage.class, intent);
	}

	static EditImage editor(String path) {
		return editorController(path).setup().get();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
