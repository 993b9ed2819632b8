/*
 * Finds one face with the platform FaceDetector and keeps its eye midpoint and eye distance in the
 * coordinates of the bitmap given to the constructor. calcCropRect uses these values to frame a
 * head-sized rectangle. getFaceColor uses them to average skin just below the eyes, or with no
 * face samples the pixel at skinPoint. correctFace shifts both stored points when the image origin
 * moves.
 */
package com.zenvetec.beautifulfacefree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

public class FaceProcess {
    final int MAX_WIDTH = 480;
    
	FaceProcess(Bitmap bmp) {
		Bitmap b = bmp;
		int width = b.getWidth();
		int height = b.getHeight();
		faceColor = 0;
		scale = 1;
		// Detection runs on a copy at most MAX_WIDTH wide, and scale lets results be divided back.
		// Width 960 gives scale 0.5, so an eye distance of 40 becomes 80.
		if ( width > MAX_WIDTH ) {
			// scale down
			Matrix matrix = new Matrix();
			scale = 1.f * MAX_WIDTH / width;
			matrix.postScale(scale,scale);
			b = Bitmap.createBitmap(bmp,0,0,width,height,matrix,true);
			width = b.getWidth();
			height = b.getHeight();
		}
		// FaceDetector needs an even bitmap width, so an odd width is rounded down by one.
		if ( width != width / 2 * 2 ) {
			width =  width / 2 * 2;
			b = Bitmap.createScaledBitmap(bmp, width, height, true);
			width = b.getWidth();
			height = b.getHeight();
		}
		FaceDetector faceDetector = new FaceDetector(width, height, NUM_FACES);
		facesFound = faceDetector.findFaces(b, faces);
		if ( facesFound != 0 ) {
			FaceDetector.Face face = faces[0];
			face.getMidPoint(midPoint); 
			distance = face.eyesDistance();
			distance /= scale;
			midPoint.x /= scale;
			midPoint.y /= scale;
		}
	}

	public void draw(Canvas canvas, Point ptOrigin) {
		
	}

	public static final int NUM_FACES = 1;
	public FaceDetector.Face[] faces = new FaceDetector.Face[NUM_FACES];
	public int facesFound;
	PointF midPoint = new PointF();
	float distance;
	int faceColor;
	float scale;
	PointF skinPoint = new PointF();
	
	int getFaceColor() {
		return faceColor;
	}

	void correctFace(float dx, float dy) {
		midPoint.x -= dx;
		midPoint.y -= dy;
		skinPoint.x -= dx;
		skinPoint.y -= dy;
	}

	void setSkinPoint(PointF point) {
		skinPoint = point;
	}

	int getFaceColor(Bitmap bmp) {
		if ( facesFound == 0 ) {
			// get skin color
			faceColor = bmp.getPixel((int)skinPoint.x, (int)skinPoint.y);
			return faceColor;
		}
		
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Squares of side distance/6 sit distance*17/27 below the midpoint, centred under each
		// eye. Distance 54 gives 9-pixel squares 34 pixels lower.
		int size = (int)(distance/6+0.5f);
		float yFace = midPoint.y + distance*17/27;
		// Squares that reach past an edge are moved back inside the bitmap.
		int x1 = Math.min(Math.max((int) (midPoint.x - distance/2 - size/2), 0), width - size);
		int x2 = Math.min(Math.max((int) (midPoint.x + distance/2 - size/2), 0), width - size);
		int y1 = Math.min((int) yFace - size/2, height - size);
		int y2 = y1 + size;
		y1 = Math.max(y1,0); 
		y2 = Math.min(y2, height);
		int pixels[] = new int[width];
		int count = 0;
		int r = 0,g = 0,b = 0;
		for ( int y=y1; y<y2; y++ ) {
			// Reads one full row, then takes size pixels from each square; count grows by two per
			// column, one per square.
			bmp.getPixels(pixels, 0, width, 0, y, width, 1); 
			for ( int x=0; x<size; x++ ) {
				int c1 = pixels[x1+x];
				int c2 = pixels[x2+x];
				b += c1 & 0xff;
				g += (c1 >> 8) & 0xff;
				r += (c1 >> 16) & 0xff;
				b += c2 & 0xff;
				g += (c2 >> 8) & 0xff;
				r += (c2 >> 16) & 0xff;
				count += 2;
			}
		}
		r /= count;
		g /= count;
		b /= count;
		faceColor = Color.rgb(r, g, b);
        return faceColor;
	}

	public int numFaces() {
		return facesFound;
	}

	/**
	 * Returns null without a face. The rectangle is 4.6 eye distances high, with the midpoint
	 * 59/128 of the way down. Aspect 0 makes it square; otherwise width is height/aspect. Distance
	 * 100 gives 460 high with the top about 212 above the midpoint.
	 */
	public RectF calcCropRect(float aspect) {
		if ( facesFound < 1 ) return null;
		
		// calc aspect ratio 
		float height = 4.6f * distance;
		float width;
		if ( aspect == 0 ) width = height;
		else width = height / aspect;
		float top = midPoint.y - 59f * height / 128f;
		float left = midPoint.x - width / 2f;

		return new RectF(left,top,left+width,top+height);
	}

}
