/*
 * Runs the image routines of com.zenvetec.ContactPhoto.EditImage on tiny RGB_565 bitmaps built
 * pixel by pixel, and compares the pixels with values worked out by hand. Each routine returns 0
 * on success, which the tests check before reading pixels; the last test covers nonzero returns.
 */
package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenvetec.ContactPhoto.EditImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library's own rules, on images made here. */
@RunWith(RobolectricTestRunner.class)
public class CpTest {

	private static Bitmap image(int width, int... colors) {
		// The height is the number of colours divided by the width, so the colours must fill whole
		// rows: image(2, a, b) is 2x1.
		Bitmap bitmap = Bitmap.createBitmap(width, colors.length / width, Bitmap.Config.RGB_565);
		bitmap.setPixels(colors, 0, width, 0, 0, width, colors.length / width);
		return bitmap;
	}

	private static int grey(int v) {
		return Color.rgb(v, v, v);
	}

	@Test
	public void blurSpreadsAnEdge() {
		int[] colors = new int[20];
		for (int x = 0; x < 20; x++) {
			colors[x] = x < 10 ? Color.BLACK : Color.WHITE;
		}
		Bitmap edge = image(20, colors);
		assertEquals(0, EditImage.gauss16(edge, 1.5));
		assertEquals(Color.BLACK, edge.getPixel(0, 0));
		assertEquals(Color.WHITE, edge.getPixel(19, 0));
		int before = Color.red(edge.getPixel(9, 0)), after = Color.red(edge.getPixel(10, 0));
		// The black-to-white step at x=10 becomes two greys on either side of 128, while the far
		// ends stay pure.
		assertTrue(before > 0 && before < 128 && after > 128 && after < 255);
	}

	@Test
	public void combineGoesFromTheSharpToTheBlurred() {
		Bitmap a = image(2, grey(100), grey(40)), b = image(2, grey(200), grey(40));
		Bitmap result = image(2, 0, 0);
		assertEquals(0, EditImage.combine(a, b, result, 0));
		assertEquals(grey(100), result.getPixel(0, 0));
		assertEquals(0, EditImage.combine(a, b, result, 15));
		// Weight 0 gives a, 30 gives b, and 15 gives the halfway value: 100 + (200 - 100) * 15 /
		// 30 = 150.
		assertEquals(grey(150), result.getPixel(0, 0));
		// The result may be a itself; a pixel that is equal in both, 40, stays 40.
		assertEquals(0, EditImage.combine(a, b, a, 30));
		assertEquals(grey(200), a.getPixel(0, 0));
		assertEquals(grey(40), a.getPixel(1, 0));
	}

	@Test
	public void morphMapsTheFaceColourOntoTheSwatchAndKeepsBlackAndWhite() {
		Bitmap bitmap = image(4, Color.rgb(200, 150, 120), Color.rgb(100, 75, 60), Color.BLACK, Color.WHITE);
		assertEquals(0, EditImage.morphColors(bitmap, 200, 150, 120, 150, 100, 80));
		assertEquals(Color.rgb(150, 100, 80), bitmap.getPixel(0, 0));
		// Each channel is scaled by the swatch over the face colour: 100 * 150 / 200 = 75, 75 *
		// 100 / 150 = 50, 60 * 80 / 120 = 40.
		assertEquals(Color.rgb(75, 50, 40), bitmap.getPixel(1, 0));
		assertEquals(Color.BLACK, bitmap.getPixel(2, 0));
		assertEquals(Color.WHITE, bitmap.getPixel(3, 0));
	}

	@Test
	public void autoContrastStretchesToTheFullRange() {
		Bitmap bitmap = image(3, grey(60), Color.rgb(120, 100, 90), grey(180));
		assertEquals(0, EditImage.autoContrast(bitmap));
		assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
		assertEquals(Color.WHITE, bitmap.getPixel(2, 0));
	}

	@Test
	public void processColorsBalancesTheChannelMeans() {
		Bitmap bitmap = image(2, Color.rgb(200, 100, 50), Color.rgb(100, 50, 25));
		assertEquals(0, EditImage.processColors(bitmap));
		int c = bitmap.getPixel(0, 0);
		// The channel means of 150, 75 and 37.5 are evened out, so the three channels agree within
		// 1.
		assertEquals(Color.red(c), Color.green(c), 1);
		assertEquals(Color.red(c), Color.blue(c), 1);
	}

	@Test
	public void whatCantBeWrittenOrDoesntMatchReturnsNonZero() {
		// A bitmap made from an int array is immutable, so autoContrast can't write it; combine
		// gets a 1-pixel bitmap beside 2-pixel ones.
		Bitmap immutable = Bitmap.createBitmap(new int[] { grey(10), grey(20) }, 2, 1, Bitmap.Config.RGB_565);
		assertNotEquals(0, EditImage.autoContrast(immutable));
		assertNotEquals(0, EditImage.combine(image(2, 0, 0), image(1, 0), image(2, 0, 0), 10));
	}
}
