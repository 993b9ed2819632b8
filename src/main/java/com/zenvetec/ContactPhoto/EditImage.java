package com.zenvetec.ContactPhoto;

import android.graphics.Bitmap;

public class EditImage {

	/*
	 * Gauss blur
	 */
	public native static int gauss16(Bitmap image,	double sigma);
	public native static int morphColors(Bitmap image, int rs, int gs,
		    	int bs, int rd, int gd, int bd);
	public native static int processColors(Bitmap image);
	public native static int combine(Bitmap A, Bitmap B, Bitmap Result,
			int mode);

	public native static int autoContrast(Bitmap image);
	
	static {
		// Loads the native "cp" library when the class is first used; until it loads, the native
		// methods above cannot be called.
		System.loadLibrary("cp");
	}
}
