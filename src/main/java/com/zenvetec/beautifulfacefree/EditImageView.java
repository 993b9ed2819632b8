/*
 * Shows an image through an explicit image-to-screen matrix set by fit(). While editImage reports
 * crop mode, touches move or resize a crop rectangle that editImage stores in image coordinates.
 * Outside crop mode every touch goes to editImage.ProcessMouseEvent. A press picks a corner or the
 * whole rectangle. Each move rebuilds the rectangle from the press-time rectangle plus the drag,
 * converted to image units through the inverted matrix. correctCropRect then keeps the rectangle
 * inside editImage's bounds and aspect.
 */
package com.zenvetec.beautifulfacefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class EditImageView extends ImageView {
	public EditImageView(Context context) { 
		super(context);
		// The hosting Context must be an EditImage, or this cast throws ClassCastException.
		editImage = (EditImage) context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setScaleType(ScaleType.MATRIX);
	}

	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editImage = (EditImage) context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void  onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w,h,oldw,oldh);
		// Zero sizes occur before layout, so editImage hears only of real sizes.
		if(w > 0 && h > 0) {
			if ( editImage != null ) 
				editImage.viewSizeChanged(w, h);
		}
	}
	
	/**
	 * Scales the bitmap to fit inside the view without enlarging it, and centres it. For a
	 * 1000x500 bitmap in a 480x800 view, 480*500 is not above 800*1000, so the scale is 0.48 and
	 * the image sits 280 pixels down. Returns early when there is no drawable or the bitmap is
	 * recycled.
	 */
	public void fit() {
		int w = getWidth();
		int h = getHeight();
		BitmapDrawable d = (BitmapDrawable) getDrawable();
		if ( d == null ) return;
		Bitmap bmp = d.getBitmap();
		if( bmp == null || bmp.isRecycled() ) return;
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		float curScale;
		if ( w * bh > h * bw ) curScale = 1.0f * h / bh;
		else curScale = 1.0f * w / bw;
		if ( curScale > 1.0f ) curScale = 1.0f; // don't scale up
		fitScale = curScale;
		this.curScale = fitScale;
		matrix.reset();
		matrix.postScale(curScale,curScale);
		float dx = (w - bw * curScale) / 2;
		float dy = (h - bh * curScale) / 2;
		matrix.postTranslate(dx,dy);
		setImageMatrix(matrix);
	}
	
	/**
	 * matrix maps image coordinates to view coordinates and is shared by drawing and touch
	 * handling.
	 */
	float fitScale;
	float curScale;
	Matrix matrix = new Matrix();
	/**
	 * Grabbed corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, or -1 to move the
	 * whole rectangle.
	 */
	private int selCorner = -1;
	EditImage editImage;

	final float touchZoom = 1.5f;
	/**
	 * Handle length in screen pixels; doubled, it is also the smallest width and height a corner
	 * drag may leave, in image units.
	 */
	final float CornerLength = 14;
	final float CornerWidth = 8;
	PointF initialPoint = new PointF();
	/**
	 * True from press to release; correctCropRect then slides the rectangle instead of shrinking
	 * it.
	 */
	boolean onMove = false;
	RectF initialRect = new RectF(); 
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( ! editImage.isCropMode() ) {
			editImage.ProcessMouseEvent(event);
			return true;
		}

		Matrix imgToScreen = matrix;
		Matrix screenToImg = new Matrix();
		imgToScreen.invert(screenToImg);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: 
			initialPoint.x = event.getX();
			initialPoint.y = event.getY();
			// Each move is applied to a fresh copy of this rectangle, so deltas are totals from
			// the press, not increments.
			initialRect = editImage.getCropRect();
			onMove = true;
			findNearestCorner();
			break;

		case MotionEvent.ACTION_POINTER_UP: 
			break;

		case MotionEvent.ACTION_POINTER_DOWN: 
			break;

		case MotionEvent.ACTION_MOVE: 
			float point[] = new float[] { initialPoint.x,initialPoint.y,event.getX(),event.getY() };
			screenToImg.mapPoints(point);
			
			RectF rc = new RectF(initialRect);
			// Both points are mapped before subtracting, so the delta is in image units; at scale
			// 0.5 a 40-pixel drag becomes 80.
			float dx = point[2] - point[0];
			float dy = point[3] - point[1];
			switch ( selCorner ) {
			case -1: rc.offset(point[2] - point[0],point[3] - point[1]); break; // move
			
			case 0:	// top-left corner 
				// The delta is capped so the dragged edges stop 2*CornerLength short of the
				// opposite ones; with width 100 the left edge advances at most 72.
				if ( dx > rc.width()-2*CornerLength ) dx = rc.width()-2*CornerLength;  
				if ( dy > rc.height()-2*CornerLength ) dy = rc.height()-2*CornerLength;
				rc.left += dx; 
				rc.top += dy;  
				break;
				
			case 1:	// top-right corner 
				if ( dx < -rc.width()+2*CornerLength ) dx = -rc.width()+2*CornerLength; 
				if ( dy > rc.height()-2*CornerLength ) dy = rc.height()-2*CornerLength;
				rc.right += dx; 
				rc.top += dy; 
				break;
				
			case 2:	// bottom-right corner 
				if ( dx < -rc.width()+2*CornerLength ) dx = -rc.width()+2*CornerLength;  
				if ( dy < -rc.height()+2*CornerLength ) dy = -rc.height()+2*CornerLength;
				rc.right += dx; 
				rc.bottom += dy; 
				break;
				
			case 3:	// bottom-left corner 
				if ( dx > rc.width()-2*CornerLength ) dx = rc.width()-2*CornerLength;
				if ( dy < -rc.height()+2*CornerLength ) dy = -rc.height()+2*CornerLength;
				rc.left += dx; 
				rc.bottom += dy; 
				break;

			default:
				break;
			}
			// Stored first because correctCropRect reads the rectangle back from editImage.
			editImage.setCropRect(rc);
			correctCropRect(selCorner);
			invalidate();
			
			break;

		case MotionEvent.ACTION_UP: 
			onMove = false;
			selCorner = -1;
			break;

		default:
			break;
		}

		return true;
	}
	
	/**
	 * Picks the corner nearest the press by squared screen distance. A press inside the central
	 * three quarters of the rectangle overrides this with -1, so grabbing the middle moves the
	 * rectangle. With screen corners (0,0) and (160,80), that area spans 20..140 across and 10..70
	 * down.
	 */
	private void findNearestCorner() {
		RectF rcCrop = editImage.getCropRect();
		if ( rcCrop == null ) return;
		
		float xy[] = new float[]{ 
				rcCrop.left,rcCrop.top,		// top-left
				rcCrop.right,rcCrop.top,	// top-right 
				rcCrop.right,rcCrop.bottom,	// bottom-right 
				rcCrop.left,rcCrop.bottom,	// bottom-left
		};
		int nearest = -1;
		float minDist = 9000000000000.f;
		matrix.mapPoints(xy);
		for ( int i=0; i<4; i++ ) {
			float dist = (xy[i*2]-initialPoint.x) * (xy[i*2]-initialPoint.x) + 
				(xy[i*2+1]-initialPoint.y) * (xy[i*2+1]-initialPoint.y);
			if ( dist < minDist ) {
				minDist = dist;
				nearest = i;
			}
		}
		
		RectF rc = new RectF(xy[0],xy[1],xy[4],xy[5]);
		rc.inset(rc.width() / 8, rc.height() / 8);
		if ( rc.contains(initialPoint.x,initialPoint.y) ) 
			nearest = -1;
		
		selCorner = nearest;
	}

	/**
	 * Draws dashed blue edges and, at each corner, a thick L-shaped handle pointing inward, red
	 * for the grabbed corner.
	 */
	protected void drawCorners(Canvas canvas) {
		if ( ! editImage.isCropMode() ) return;
		RectF rcCrop = editImage.getCropRect();
		if ( rcCrop == null ) return;
		
		float xy[] = new float[]{ 
				rcCrop.left,rcCrop.top,		// top-left
				rcCrop.right,rcCrop.top,	// top-right 
				rcCrop.right,rcCrop.bottom,	// bottom-right 
				rcCrop.left,rcCrop.bottom,	// bottom-left
		};
		
		matrix.mapPoints(xy);

		Paint pointPaint = new Paint(); 
		DashPathEffect dp = new DashPathEffect(new float[] {3, 3},1);
		for(int i=0; i<4; i++) {
			pointPaint.setARGB(0xff, 0, 0, 0xff); 
			pointPaint.setPathEffect(dp);
			pointPaint.setStrokeWidth(2); 
				float cx = xy[i*2];
				float cy = xy[i*2+1];
				float dx,dy;
					// The closing edge from bottom-left stops CornerLength below the top-left
					// corner.
					if ( i == 3 ) {
						dx = xy[0];
						dy = xy[1] + CornerLength; 
					}
					else {
						dx = xy[(i+1)*2];
						dy = xy[(i+1)*2+1]; 
					}
					canvas.drawLine(cx, cy, dx, dy, pointPaint);
			pointPaint.setPathEffect(null);
			pointPaint.setStrokeWidth(CornerWidth); 
			if ( i == selCorner ) pointPaint.setARGB(0xff, 0xff, 0, 0); 
				dy = ( ( i == 0 || i == 1 ) ? CornerLength : - CornerLength); 
				dx = ( ( i == 0 || i == 3 ) ? CornerLength : - CornerLength);
				canvas.drawLine(cx, cy, cx, cy + dy, pointPaint);
				// Starting half a stroke width past the corner covers the end of the vertical
				// stroke.
				if ( dx > 0 ) canvas.drawLine(cx-CornerWidth/2, cy, cx + dx, cy, pointPaint);
				else canvas.drawLine(cx+CornerWidth/2, cy, cx + dx, cy, pointPaint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCorners(canvas);
	}

	/**
	 * Clamps the crop rectangle to editImage's width and height. When aspect is positive, it also
	 * trims the rectangle to width/height equal to aspect, then stores it back.
	 */
	public void correctCropRect(int cornerIndex) {
		int w = editImage.getWidth();
		int h = editImage.getHeight();
		RectF rc = editImage.getCropRect();
		if ( rc == null ) return;
		float aspect = editImage.getAspect();

		switch ( cornerIndex ) {
		case -1: // move
			// correct x,y
			if ( ! onMove ) {
				if ( rc.width() > w ) { rc.left = 0; rc.right = w; }
				if ( rc.height() > h ) { rc.top = 0; rc.bottom = h; }
				if ( rc.top < 0 ) rc.top = 0;
				if ( rc.bottom > h ) rc.bottom = h;
				if ( rc.left < 0 ) rc.left = 0;
				if ( rc.right > w ) rc.right = w;
				if ( aspect > 0 ) {
					if ( rc.height() * aspect > rc.width() ) {
						float cx = rc.width()/aspect;
						float cy = rc.height();
						rc.top += (cy - cx)/2;
						rc.bottom = rc.top + cx;
					} else {
						float cx = rc.height()*aspect;
						rc.left += (rc.width() - cx)/2;
						rc.right = rc.left + cx;
					}
				}
			} else {
				// During a drag, the size is kept and the rectangle slides back inside.
				float cx = rc.width();
				float cy = rc.height();
				if ( rc.left < 0 ) { rc.left = 0; rc.right = cx; }
				if ( rc.right > w ) { rc.left = w-cx; rc.right = w; }
				if ( rc.top < 0 ) { rc.top = 0; rc.bottom = cy; }
				if ( rc.bottom > h ) { rc.top = h-cy; rc.bottom = h; }
			}
			break;
			
		// Corner cases clamp only the dragged edges and trim by moving a dragged edge, so the
		// opposite corner stays fixed.
		case 0:	// top-left corner 
			if ( rc.left < 0 ) rc.left = 0; 
			if ( rc.top < 0 ) rc.top = 0;
			if ( aspect > 0 ) {
				if ( rc.height() * aspect > rc.width() ) {
					float cx = rc.width()/aspect;
					rc.top = rc.bottom - cx;
				} else {
					float cx = rc.height()*aspect;
					rc.left = rc.right - cx;
				}
			}
			break;
			
		case 1:	// top-right corner 
			if ( rc.right > w ) rc.right = w; 
			if ( rc.top < 0 ) rc.top = 0;
			if ( aspect > 0 ) {
				if ( rc.height() * aspect > rc.width() ) {
					float cx = rc.width()/aspect;
					rc.top = rc.bottom - cx;
				} else {
					float cx = rc.height()*aspect;
					rc.right = rc.left + cx;
				}
			}
			break;
			
		case 2:	// bottom-right corner 
			if ( rc.right > w ) rc.right = w; 
			if ( rc.bottom > h ) rc.bottom = h; 
			if ( aspect > 0 ) {
				if ( rc.height() * aspect > rc.width() ) {
					float cx = rc.width()/aspect;
					rc.bottom = rc.top + cx;
				} else {
					float cx = rc.height()*aspect;
					rc.right = rc.left + cx;
				}
			}
			break;
			
		case 3:	// bottom-left corner 
			if ( rc.left < 0 ) rc.left = 0;
			if ( rc.bottom > h ) rc.bottom = h; 
			if ( aspect > 0 ) {
				if ( rc.height() * aspect > rc.width() ) {
					float cx = rc.width()/aspect;
					rc.bottom = rc.top + cx;
				} else {
					float cx = rc.height()*aspect;
					rc.left = rc.right - cx;
				}
			}
			break;

		default:
			break;
		}
		
		editImage.setCropRect(rc);
	}
	
	/**
	 * Maps a view point through the inverse matrix and clamps it to 0..w-1 and 0..h-1, so a touch
	 * outside the picture yields the nearest edge pixel.
	 */
	PointF screenToImage(PointF point) {
		float xy[] = new float[] { point.x,point.y };
		Matrix m = new Matrix();
		matrix.invert(m);
		m.mapPoints(xy);
		int w = editImage.getWidth();
		int h = editImage.getHeight();
		if ( xy[0] < 0 ) xy[0] = 0;
		if ( xy[0] > w-1 ) xy[0] = w-1;
		if ( xy[1] < 0 ) xy[1] = 0;
		if ( xy[1] > h-1 ) xy[1] = h-1;
		return new PointF(xy[0],xy[1]);
	}

}
