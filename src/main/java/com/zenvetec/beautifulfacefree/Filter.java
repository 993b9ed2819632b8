/*
 * Prepares a soft-focus effect. The constructor shrinks the source to fit the given limits without
 * enlarging it, keeps two RGB_565 copies, and blurs one of them, so filter(int) only has to call
 * combine for each value. The three-argument filter does the same work on a background thread for
 * one bitmap, writing into it, and reports back through a Handler.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

public class Filter {
	private Bitmap curBitmap;
	private Bitmap gaussBitmap;
	private Bitmap filterBitmap;
	private Activity parent;
	boolean recycleCur;
	int result = 1;
	
	public Filter(Bitmap initialBitmap, Activity parent, int maxWidth, int maxHeight) {
		this.parent = parent;

		float curScale;
		if ( initialBitmap.getHeight() * maxWidth > initialBitmap.getWidth() * maxHeight )
			curScale = 1.f * maxHeight / initialBitmap.getHeight();
		else curScale = 1.f * maxWidth / initialBitmap.getWidth();
		if ( curScale >= 1 ) {
			// no need to scale
			curBitmap = initialBitmap;
		}
		else { // curScale < 1
			// scale down
			Matrix matrix = new Matrix();
			matrix.postScale(curScale,curScale);
			curBitmap = Bitmap.createBitmap(initialBitmap,0,0,initialBitmap.getWidth(),initialBitmap.getHeight(),matrix,true);
		}
		// free() recycles only a bitmap made here, leaving the caller's bitmap intact.
		recycleCur = curBitmap != initialBitmap;

		gaussBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
		filterBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);

		// An 800x600 image gives blur radius 8.0.
		double radius = Math.max(curBitmap.getWidth(), curBitmap.getHeight()) / 100.0;
		com.zenvetec.ContactPhoto.EditImage.gauss16(gaussBitmap, radius);
	}
	
	/**
	 * Returns the same filterBitmap object on every call.
	 */
	Bitmap filter(int value) {
		com.zenvetec.ContactPhoto.EditImage.combine(curBitmap, gaussBitmap, filterBitmap, value);
		return filterBitmap;
	}

	public Bitmap getInitialImage() {
		return curBitmap;
	}

	
	public Bitmap getProcessedImage() {
		return filterBitmap;
	}

	
	public void free() {
		if ( recycleCur && curBitmap != null ) curBitmap.recycle();
		curBitmap = null;
		if ( gaussBitmap != null ) gaussBitmap.recycle();
		gaussBitmap = null;
		if ( filterBitmap != null ) filterBitmap.recycle();
		filterBitmap = null;
	}
	
	/**
	 * Must run on a thread with a Looper, since the Handler binds to the calling thread. There
	 * result 0 puts the bitmap into imageView and refits it, and 1 leaves the view alone.
	 */
	public void filter(final Bitmap bitmap, final int value, final EditImageView imageView) {
		final ProgressDialog progress = 
			ProgressDialog.show(parent, "", parent.getString(R.string.processing), true);
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.dismiss();
				switch ( result ) {
				case 0:
					imageView.setImageBitmap(bitmap);
					imageView.fit();
					break;
				case 1:
					break;
				}
			}
		};
		
		new Thread() { public void run() {
				// result is shared by worker and handler; any failure, caught or uncaught, sets it
				// to 1 before the message is sent.
				setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						result = 1;
						handler.sendEmptyMessage(0);
					}
				});
				result = 0;
				try {
					Bitmap bmp = bitmap.copy(Bitmap.Config.RGB_565, true);
					double radius = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 100.0;
					com.zenvetec.ContactPhoto.EditImage.gauss16(bmp, radius);
					com.zenvetec.ContactPhoto.EditImage.combine(bitmap, bmp, bitmap, value);
					bmp.recycle();
				} catch (Exception e) {
					result = 1;
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

}
