/*
 * An activity that loads a photo from a file path passed in its intent, lets the user crop it
 * around a face, shifts the image's colors from a sampled face color toward a picked palette
 * color, optionally applies a filter, and then saves or shares the result. Loading and color
 * processing run on worker threads and report back through Handlers created on the UI thread. A
 * single mode field, switched by the set*Mode methods, decides what OK, Cancel, Back and touches
 * on the image do: crop or no-face, then tone, then share, with filter as a detour from share. Two
 * bitmaps are shared state: initialImage is the working base and processedImage the edited copy,
 * and useProcessed says which one save, send and filter read. Saving and sending first pass a
 * purchase and watermark check.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditImage extends Activity
		implements View.OnClickListener, 
		AdapterView.OnItemClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

	// ////////////////////////////////////////////////////////////////

	private static final int INITIAL_FILTER_STRENGTH = 10;

	/**
	 * Request code for the settings screen; onOptionsItemSelected starts Prefs with it and
	 * onActivityResult checks for it before re-reading the crop proportion.
	 */
	private final static int SETTINGS = 1;
	
	ImageButton buttonOK;
	ImageButton buttonCancel;
	ImageButton buttonSave;
	ImageButton buttonSend;
	ImageButton buttonFB;
	TextView    tapTextView;
	
	Button buttonColors;
	Button buttonCrop;
	Button buttonFaceTone;
	Button buttonFilter;
	
	// layouts
	View okCancelLayout;
	View shareLayout;
	View nofaceLayout;
	View bottombarLayout;
	View colorsbarLayout;
	View addonsbarLayout;	
	View filterbarLayout;
    View bannerView;
	
	Gallery sel_colors;
	/**
	 * Strength slider for filter mode; onCreate sets its range to 0..30 and setFilterMode resets
	 * it to INITIAL_FILTER_STRENGTH.
	 */
	SeekBar filterStrength;

	private int errorStringID = 0;

	/**
	 * Working base image: decoded, rotated, and later replaced by the cropped bitmap, so after a
	 * crop it no longer matches the file on disk.
	 */
	Bitmap initialImage = null;
	/**
	 * Edited copy built by processAll or by an accepted filter; it is null until one of them has
	 * run.
	 */
	Bitmap processedImage = null;
	
	EditImageView imageView = null;

	/**
	 * Set once an image has been shown; viewSizeChanged refits the image only after this is true.
	 */
	boolean fFit = false;
	int viewWidth = 0;
	int viewHeight = 0;

	
	/**
	 * Flat palette of r,g,b triples, where entry i occupies indexes 3i to 3i+2. onItemClick uses
	 * the gallery position as i, and matchColors scans every triple for the one closest to the
	 * sampled face color.
	 */
	static public final int[] FaceColors = {
		255,220,177,
		229,194,152,
		228,185,142,
		226,185,143,
		227,161,115,
		217,145,100,
		204,132,67 ,
		199,122,88 ,
		165,57, 0,
		134,4,0,
		113,2,0,
		68,0,0,
		255,224,196,
		238,207,180,
		222,171,127,
		224,177,132,
		223,166,117,
		100,25, 0,
		91,0,0,
		0,0,0,
		253,228,200,
		239,214,189,
		234,189,157,
		227,194,124,
		223,185,151,
		208,146,110,
		189,151,120,
		187,109,74 ,
		148,10,0,
		225,173,164,
		165,136,105,
		123,0,0,
		114,0,0,
		56,0,0,
	};
	
	/**
	 * Path of the file that initialImage came from; loadImage compares it with the intent's path
	 * to decide whether to reuse the bitmap or decode again.
	 */
	private String strLoadedImagePath;
	/**
	 * Intent extra that carries the path of the image to open; loadImage reads it on every resume.
	 */
	public final static String KEY_IMAGEPATH  = "com.zenvetec.beatifulface.imagepath";

	// processing result
	static final int RESULT_OK = 0;
	static final int RESULT_NOMEMORY = 1;
	static final int RESULT_UNKNOWN = 2;
	
	/**
	 * Written by the processAll worker thread and read by its Handler on the UI thread once the
	 * message arrives.
	 */
	private int result = RESULT_OK;
	
	// modes
	private final int MODE_CROP = 0;
	private final int MODE_TONE = 1;
	private final int MODE_SHARE = 2;
	private final int MODE_NOFACE = 3;
	private final int MODE_FILTER = 4;
	
	// current mode
	private int  mode = -1;	
	/**
	 * True in tone and filter modes, where pressing the image shows the unedited version and
	 * lifting the finger shows the edited one. mode stays at -1 until an image has loaded, and
	 * none of the onBackPressed cases match -1.
	 */
	private boolean processTap = false;
	
	Filter filter;

	// crop
	private RectF cropRect = null;
	/**
	 * Width-to-height proportion of the crop frame; onResume and onActivityResult replace it from
	 * Prefs, and initCropRect passes it to faceProcess.calcCropRect.
	 */
	private float aspect = 3.0f/4.0f;
	
    //face
	private FaceProcess  faceProcess;

    /**
     * Memory class reported by ActivityManager; decodeFile scales its pixel budget linearly with
     * it.
     */
    private int heapSize; // in Mb

    private Vibrator vibrator;
    
	// ////////////////////////////////////////////////////////////////

	// indicates that processedImage is used for output
	private boolean useProcessed = false;
	/**
	 * Set when a filter is accepted and cleared when tone mode starts; Back from share mode
	 * reloads the file when it is set, because the filter has changed processedImage itself.
	 */
	private boolean filtered = false;

	
	/**
	 * Opened in onCreate and closed in onDestroy; checkLicense counts its purchased rows to decide
	 * whether to skip the watermark prompt.
	 */
	private PurchaseDatabase mPurchaseDatabase;
	private EditImagePurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	private Handler mHandler;

    /**
     * Preference flag, stored in this activity's own preferences, that records a successful
     * transaction restore.
     */
    private static final String DB_INITIALIZED = "db_initialized";
	
    private SharedPreferences mPrefs;
    
	/**
	 * Requests a transaction restore only while the DB_INITIALIZED flag is unset;
	 * onRestoreTransactionsResponse sets the flag on success, so the restore runs once per install
	 * unless it fails.
	 */
	private void restoreDatabase() {
		boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
		}
	}	

    // ////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Binds views and listeners only; no image is loaded here, because onResume calls
    	// loadImage every time the activity comes to the front.
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.editimage);

		bannerView = AdsManager.startAdsInView(this);

    	okCancelLayout  = findViewById(R.id.okcancel);
    	shareLayout     = findViewById(R.id.share);
    	nofaceLayout    = findViewById(R.id.noface);
    	bottombarLayout = findViewById(R.id.bottombar);
    	colorsbarLayout = findViewById(R.id.colorsbar);
    	addonsbarLayout = findViewById(R.id.addonsbar);
    	filterbarLayout = findViewById(R.id.filterbar);

        buttonOK     = (ImageButton) findViewById(R.id.ok);
        buttonOK.setOnClickListener(this);
        
        buttonCancel = (ImageButton)findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(this);
        
        tapTextView = (TextView) findViewById(R.id.tap_text);
        
        buttonSend = (ImageButton)findViewById(R.id.send);
        buttonSend.setOnClickListener(this);

        buttonSave = (ImageButton)findViewById(R.id.save);
        buttonSave.setOnClickListener(this);

        buttonFilter = (Button)findViewById(R.id.filter);
        buttonFilter.setOnClickListener(this);

        sel_colors = (Gallery) findViewById(R.id.sel_colors);
        sel_colors.setAdapter(new SelToneAdapter(this));
        sel_colors.setSpacing(0);
        sel_colors.setOnItemClickListener(this);
        
        filterStrength = (SeekBar) findViewById(R.id.filter_strength);
        
        // The slider reports 0..30; a value of 0 is what makes accept keep the current output
        // image unchanged.
        filterStrength.setMax(30);
        
        filterStrength.setOnSeekBarChangeListener(this);
        
        imageView = (EditImageView)findViewById(R.id.image_view);
        
        // OK and Cancel stay hidden until imageLoaded picks a mode that shows them.
        okCancelLayout.setVisibility(View.INVISIBLE);
        
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        heapSize = activityManager.getMemoryClass(); // in Mb
        
        viewWidth = 0; 
        viewHeight = 0;
        
        mPurchaseDatabase = new PurchaseDatabase(this);

        mPrefs = getSharedPreferences("com.zenvetec.fb", Context.MODE_PRIVATE);

        Background.setBackground(this, false);

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    @Override
    public void onResume() {
    	// Runs on first start and after returning from another screen; the crop proportion is
    	// re-read first so that initCropRect, reached through loadImage, uses the current setting.
    	super.onResume();

        Background.setBackground(this, false);

    	aspect = Prefs.getCropProp(this); // aspect could be changed in settings
    	
    	loadImage();
    }
    
    /**
     * Detaches the bitmap from the view before recycling it, since Android throws if a recycled
     * bitmap is drawn. processedImage is left alone here.
     */
    private void freeImages() {
		imageView.setImageBitmap(null);
    	if (initialImage != null) {
			initialImage.recycle();
			initialImage = null;
    	}
    }
    
    /**
     * Runs on the UI thread after the loader thread finishes. A null image means decoding failed,
     * so the activity shows a toast and finishes; otherwise face detection runs on the new bitmap
     * and the starting mode is chosen.
     */
    private void imageLoaded() {
		if (initialImage == null) {
			Toast.makeText(this, getString(R.string.cantlaod), Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			faceProcess = new FaceProcess(initialImage);
	    	
			imageView.setImageBitmap(initialImage);
			
			// Until viewSizeChanged has reported a size, fitting is skipped; viewSizeChanged fits
			// later because fFit is already set.
			if (viewWidth != 0 && viewHeight != 0)
				imageView.fit();
			
			initCropRect();
			
			fFit = true;

			// With at least one face found the user starts in crop mode; with none, no-face mode
			// waits for a tap on the skin.
			if (faceProcess.facesFound >= 1) {
				setCropMode();
			}
			else {
				setNoFaceMode();
			}
		}
    }
    
    /**
     * Falls back to the whole image when faceProcess cannot propose a frame, so cropRect is never
     * null after this call.
     */
    private void initCropRect() {
		cropRect = faceProcess.calcCropRect(aspect);
		if (cropRect == null) {
			cropRect = new RectF(0,0,initialImage.getWidth(),initialImage.getHeight());
		}

		imageView.correctCropRect(-1);
    }
    
    /**
     * Decodes the image named in the intent on a background thread, applies the EXIF rotation, and
     * hands the result to imageLoaded through a Handler.
     */
    private void loadImage() {
    	
    	final String imagePath = getIntent().getStringExtra(KEY_IMAGEPATH);

		// Reuses the bitmap when it is still alive and came from the same path. Because cropImage
		// replaces initialImage but keeps strLoadedImagePath, a resume after cropping keeps the
		// cropped image. freeImages recycles initialImage, so calling it first forces a fresh
		// decode.
		if (initialImage != null && !initialImage.isRecycled() && imagePath.equals(strLoadedImagePath)) {
			if (faceProcess == null) {
				faceProcess = new FaceProcess(initialImage);
			}
		}
		else {
			
			freeImages();

			// Created here on the UI thread, so handleMessage, and with it imageLoaded, runs on
			// the UI thread even though the message is sent from the worker.
			Handler handler = new Handler() {
			@Override
				public void handleMessage(Message msg) {
					strLoadedImagePath = imagePath;
					imageLoaded();
				}
			};
			
			Thread thread = new Thread() {
				public void run() {
					// Stays 0 when the EXIF data is missing or unreadable, which skips the
					// rotation step.
					float angle = 0.0f;

					   try { 
					     ExifInterface exif = new ExifInterface(imagePath); 
					     int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); 
					     switch (orientation) {
					       case ExifInterface.ORIENTATION_ROTATE_90:
					    	     // The stored angle is the negative of the turn applied below:
					    	     // ROTATE_90 gives -90 here and postRotate(90) later, a 90 degree
					    	     // clockwise turn; ROTATE_270 gives 90 here and a -90 turn.
					    	     angle = -90.0f;
					    	   break; 
					       case ExifInterface.ORIENTATION_ROTATE_180:
					    	   angle = 180.0f;
					    	   break; 
					       case ExifInterface.ORIENTATION_ROTATE_270:
					    	   angle = 90.0f;
					    	   break; 
					       case ExifInterface.ORIENTATION_NORMAL: default: 
					     } 
					   } 
					   catch (Exception e) { 
					     // orientation unavailable, keep the image as is
					   }

					
					// May be null when the file cannot be decoded; imageLoaded handles that case.
					initialImage = decodeFile(imagePath);
					
					if (angle != 0.0f && initialImage != null) {
						try {
						    Matrix m = new Matrix();
						    // Rotation about the origin is fine here because Bitmap.createBitmap
						    // shifts the transformed result so that it starts at 0,0.
						    m.postRotate(-angle, 0, 0);
						    int w = initialImage.getWidth();
						    int h = initialImage.getHeight();

						    // If this throws, the catches keep the unrotated image, so a rotation
						    // failure still yields a usable bitmap.
						    Bitmap bm = Bitmap.createBitmap(initialImage, 0, 0, w, h, m, true);

						    initialImage.recycle();

						    initialImage = bm;
						}
						catch(OutOfMemoryError e) {}
						catch(Exception e) {}
					}

					// The message carries no data; the Handler reads initialImage directly once
					// the worker has stored it.
					handler.sendEmptyMessage(0);
				}
			};
			thread.start();
		}
    	
    }

    /**
     * Records the view size and refits once an image is on screen, so rotating the device keeps
     * the whole picture visible.
     */
    public void viewSizeChanged(int w, int h) {
    	viewWidth = w; 
    	viewHeight = h;

    	if (fFit && initialImage != null && !initialImage.isRecycled()) {
			imageView.fit(); // changes scale and xofs,yofs
    	}
    }
    
    /**
     * Decodes a file to an RGB_565 bitmap no larger than a pixel budget derived from heapSize,
     * returning null when the file cannot be decoded or memory runs out. Large files are first
     * subsampled by a power of two and then scaled down smoothly to the budget.
     */
    Bitmap decodeFile(String fileName) {
        Bitmap decoded = null;
        
        // Pixel budget grows with the memory class: with heapSize 32 it is 32*2560*1920/64 =
        // 2,457,600 pixels.
        int maxSize = heapSize*2560*1920/64;

        //Decode image size
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName,opt);
        int w = opt.outWidth;
        int h = opt.outHeight;
        
        opt.inJustDecodeBounds = false;
        
        // Only images above the budget go through subsampling and scaling; smaller ones are
        // decoded at full size in the else branch.
        if (w*h > maxSize) {

        	double scale = Math.sqrt((double)maxSize/(w*h));
        	
        	// decode and scale
        	int subsample;
        	// Picks the smallest power of two s, from 1 to 8, for which 1/(2s) is below scale; if
        	// none fits, the loop ends at 16. Example: a 4000x3000 image against 2,457,600 pixels
        	// gives scale 0.4525; s=1 fails since 0.5 is not below it, s=2 passes since 0.25 is,
        	// so the file decodes at 2000x1500 and the recomputed scale is about 0.905.
        	for(subsample=1;subsample<16;subsample*=2) {
                if (1.0f/(subsample*2) < scale)
                	break;
        	}
        	
			Bitmap bm = null;
        	
       		// decode first
	        try {
		        if (subsample == 1) {
					bm = BitmapFactory.decodeFile(fileName);
	        	}
		        else {
			        opt.inSampleSize = subsample;
			        bm = BitmapFactory.decodeFile(fileName, opt);
	        	}
	        }
	        catch (OutOfMemoryError e) { 
	        	return decoded;
	        }
        	
			w = bm.getWidth();
			h = bm.getHeight();
			// the scale that keeps the subsampled bitmap to the budget
			scale = Math.sqrt((double)maxSize/(w*h));
        	
			// scale next
	    	boolean cont = true;
	    	decoded = null;
	        Matrix matrix = new Matrix();    	
	    	int attempts = 0;
	    	
	    	// Retries the scaled copy up to six times, shrinking scale by a factor of 0.8 after
	    	// each OutOfMemoryError and running the collector in between; if all attempts fail,
	    	// decoded stays null.
	    	while(cont && attempts < 6) {
		        matrix.reset();
		        matrix.postScale((float)scale,(float)scale);
		        try {
		        	decoded = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		        	cont = false;
		        }
		        catch (OutOfMemoryError e) {
		        	// not enough memory
		        	System.gc();
		        	System.runFinalization();
		        	System.gc();

		        	cont = true;
		        	attempts++;
		        	scale = scale * 0.8;
		        	decoded = null;
		        }
	    	}

	    	// Bitmap.createBitmap can hand back the source bitmap itself, so the source is
	    	// recycled only when the result is a different object.
	    	if (decoded != bm)
				bm.recycle(); // release

	        // Converts to RGB_565, two bytes per pixel, which is the format processAll and the
	        // filter copies also use.
	        if (decoded != null && decoded.getConfig() != Bitmap.Config.RGB_565) {
	            Bitmap decodedRGB565 = decoded.copy(Bitmap.Config.RGB_565, true);
	            decoded.recycle();
	            decoded = decodedRGB565;
	        }

	        System.gc();
	        System.runFinalization();
	        System.gc();
        	
        }
        else {
            try {
            	// For the in-budget path, a file that BitmapFactory cannot read yields null, the
            	// getConfig call then throws, and the catch below returns null.
            	decoded = BitmapFactory.decodeFile(fileName);

                if (decoded.getConfig() != Bitmap.Config.RGB_565) {
                    Bitmap decodedRGB565 = decoded.copy(Bitmap.Config.RGB_565, true);
                    decoded.recycle();
                    decoded = decodedRGB565;
                }
	        }
	        catch (OutOfMemoryError e) { 
	        	// not enough memory
	        	decoded = null;
	        }
	        catch (Exception e) { 
	        	// can't open
	        	decoded = null;
	        }
        }
        
    	return decoded;
    }
    

	@Override
	public boolean onLongClick(View view) {
		// Returning false leaves long presses unconsumed, so normal click handling still happens.
		return false;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		// A pick in the color gallery drops the previous edit and reprocesses initialImage toward
		// the chosen palette color.
		switch(parent.getId()) {
		case R.id.sel_colors:

			// The view lets go of processedImage before it is recycled, so a redraw never touches
			// a recycled bitmap.
			imageView.setImageBitmap(null);
			if (processedImage != null)
				processedImage.recycle();
			// processAll may fail before it makes a new one
			processedImage = null;
			
			// Position p reads palette entries 3p, 3p+1 and 3p+2; position 2, for example, reads
			// 228, 185, 142.
			int r = FaceColors[pos*3];
			int g = FaceColors[pos*3+1];
			int b = FaceColors[pos*3+2];
			
			processAll(Color.rgb(r,g,b));
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		
		// A 50 ms buzz on every button press when the vibration preference is on; a device with no
		// vibrator service is skipped.
		if (Prefs.getVibration(this)) {
			if (vibrator != null)
				vibrator.vibrate(50);
		}

		switch(v.getId()) {
		case R.id.save:
			save_send(false);
			break;
		case R.id.send:
			save_send(true);
			break;
			
		case R.id.ok:
			accept();
			break;
		case R.id.cancel:
			reject();
			break;
		case R.id.filter:
			setFilterMode();
			break;
		}
	}
	
    /**
     * Writes the current output bitmap as JPEG to a folder on external storage, named by the time
     * of saving, and reports the result in a toast. It does nothing but warn when external storage
     * is not mounted.
     */
    private void save() {
    	
    	String state = Environment.getExternalStorageState(); 

    	if (!Environment.MEDIA_MOUNTED.equals(state)) {
    		
    		String message = getString(R.string.cantsdcard);
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
    	else {

    		Date date = new Date();
    		SimpleDateFormat sdf = 
    		        new SimpleDateFormat("yyMMddHHmmss");
    		
    		// The pattern gives twelve digits, two each for year, month, day, hour, minute and
    		// second, so two saves within the same second produce the same name.
    		String filename = sdf.format(date);
    		
            try {
            	
                String path = Environment.getExternalStorageDirectory().toString() + "/" + "ZENVETEC Face Photos";
                
    			File dir = new File(path + "/" + getString(R.string.albumname));
    			// The result of mkdirs is not checked; if the folder cannot be made, the
    			// FileOutputStream below throws and the catch shows the storage error.
    			dir.mkdirs();
    			
               
    			String fileName = path + "/" + getString(R.string.albumname) + "/" + filename + ".jpg";
    			
    	        File file = new File(fileName);
    	        
    	        // try-with-resources closes the stream even when compress or flush throws.
    	        try (OutputStream fOut = new FileOutputStream(file)) {
	    	
	    	        // Written as JPEG at quality 85. Any exception is printed and shown as the
	    	        // storage error.
	    	        Bitmap bm = useProcessed?processedImage:initialImage;
	    	        
	    	        bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	    	    
	    	        fOut.flush();
    	        }
    	        
    	        new SingleMediaScanner(this, file);

    	    	String message = getString(R.string.savedas) + " ZENVETEC Face Photos/" + getString(R.string.albumname) + " " + getString(R.string.savedas1) + " " + filename + ".jpg";
    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
            }
        }   	
    }

    
    /**
     * Writes the output bitmap as a JPEG at quality 85 to a name supplied by
     * ContactPhotoActivity.tempManager, returning that path, or null when no name is given or
     * writing fails.
     */
    private String saveImageToTmp() {
    	String fileName = null;
    	
    	try {
        	String prefix = getString(R.string.sendprefix);
        	fileName = ContactPhotoActivity.tempManager.getFileName(prefix, "", ".jpg");
        	
        	if (fileName != null) {
	        	    File file = new File(fileName);
	        	    try (OutputStream fOut = new FileOutputStream(file)) {
		        	    
		        	    Bitmap bm = useProcessed?processedImage:initialImage; 
		        	    bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
		        	    fOut.flush();
	        	    }
        	}

    	} catch (Exception e) {
    		e.printStackTrace();
    		fileName = null;
        }
        
    	return fileName;   	
    }
    
    /**
     * A null path means the temp file could not be written, which is reported with the same
     * storage message as a failed save.
     */
    private void send() {
    	String file = saveImageToTmp();

    	if (file == null) {
    		String message = getString(R.string.cantsdcard);
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
    	else {
    		new SendPicture(file, "image/jpeg", this, getString(R.string.send_title));
    	}
    }
    
	/**
	 * Cancel button. In crop mode it skips cropping but still samples the face color on the full
	 * image before tone mode; in filter mode it drops the filter and shows the output from before;
	 * otherwise it discards the tone edit and goes to share mode with the original.
	 */
	private void reject() {
		if (mode == MODE_CROP) {
			faceProcess.getFaceColor(initialImage);
			setToneMode();
		}
		else if (mode == MODE_FILTER) {
			
			imageView.setImageBitmap(null);
			
			if (filter != null)
				filter.free();
			
			// The output image from before filter mode is shown again.
			imageView.setImageBitmap(useProcessed?processedImage:initialImage);
			imageView.fit();
			
			setShareMode();
		}
		else {
			// Later saves and sends read initialImage again, although processedImage is still
			// kept.
			useProcessed = false;
			
			imageView.setImageBitmap(null);
			imageView.setImageBitmap(initialImage);
			
			setShareMode();
		}
		
	}
	
	/**
	 * OK button. In crop mode the crop is applied and tone processing starts; in filter mode the
	 * slider strength is applied to the full-size output; in any other mode processedImage becomes
	 * the output when it differs from initialImage.
	 */
	private void accept() {
		if (mode == MODE_CROP) {
			cropImage();
			setToneMode();
		}
		else if (mode == MODE_FILTER && filter != null) {
			int strength = filterStrength.getProgress();
			
			// A strength of 0 applies nothing and shows the current output image.
			if (strength > 0) {
				// The first accepted filter starts from a fresh RGB_565 copy of initialImage;
				// later ones build on the existing processedImage.
				if (!useProcessed)
					processedImage = initialImage.copy(Bitmap.Config.RGB_565, true);
				useProcessed = true;
				filtered = true;
				
				
				imageView.setImageBitmap(null);
				
				filter.free();
				filter.filter(processedImage, strength, imageView);
			}
			else {
				imageView.setImageBitmap(useProcessed?processedImage:initialImage);
				imageView.fit();
			}

			setShareMode();
		}
		else {
			// processedImage is null when processAll failed early, and null differs from
			// initialImage, so useProcessed is also set in that case.
			if (processedImage != initialImage) {
				useProcessed = true;				
			}
			setShareMode();
		}
	}
	
	/**
	 * Asks the user to buy the full version; both answers end by calling reject, so the current
	 * step is cancelled whatever is chosen.
	 */
	private void notInFreeMessage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.notinfree);
		String strYes = getString(R.string.yes);
		String strNo = getString(R.string.no);

		builder.setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   if (ContactPhotoActivity.inAppPurchase) {
			        		   inAppPurchase();
			        	   }
			        	   else {
			        		   Intent intent = new Intent(Intent.ACTION_VIEW);
			                   intent.setData(Uri.parse("market://details?id=com.zenvetec.beautifulface"));
			                   startActivity(intent);
			        	   }
			        	   dialog.dismiss();
			        	   reject();
			           }
			       })
			       .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
	                        dialog.dismiss();
	                        reject();
			           }
			       });
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	// ////////////////////////////////////////////////////////////////
	
	private void cropImage() {
		try {
			faceProcess.getFaceColor(initialImage);
			
			// The crop origin is truncated and the size rounded: a rect at left 10.7 and width
			// 300.6 starts at x 10 and is 301 pixels wide. On any failure a toast is shown and
			// initialImage stays uncropped, and accept still moves on to tone mode.
			Bitmap bm = Bitmap.createBitmap(initialImage, 
					(int)cropRect.left, 
					(int)cropRect.top, 
					(int)(cropRect.width()+0.5), 
					(int)(cropRect.height()+0.5));
			initialImage = bm;
			imageView.setImageBitmap(null);
			imageView.setImageBitmap(initialImage);
			
			imageView.fit();
			fFit = true;
			
			// The face data is told the crop origin after the new bitmap is in place.
			faceProcess.correctFace(cropRect.left, cropRect.top);
		}
        catch(OutOfMemoryError e) {
    		Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
    		Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG).show();
    	}

	}
	
	/**
	 * Shows a progress dialog, then on a worker thread copies initialImage to RGB_565, samples the
	 * face color, runs autoContrast and morphColors from the face color to colorto, and signals
	 * the UI thread. A nonzero return from either native step is treated as out of memory.
	 */
	private void processAll(final int colorto) {

		final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.processing), true);
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.dismiss();
				// The new image is shown only on RESULT_OK; on any error the dialog closes and the
				// view is left as it was.
				switch(result) {
					case RESULT_OK:
					{
						imageView.setImageBitmap(processedImage);
					}
					break;
					default:
					case RESULT_NOMEMORY:
					break;
				}
			}
		};
		
		Thread thread = new Thread() {
			public void run() {
				
				// Errors thrown outside the try blocks still close the progress dialog through
				// this handler.
				setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
					
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						result = RESULT_UNKNOWN;
						handler.sendEmptyMessage(0);
					}
				});
				
				result = RESULT_OK;
				
				try {
					// processedImage is assigned here on the worker thread, and the Handler shows
					// it later on the UI thread.
					processedImage = initialImage.copy(Bitmap.Config.RGB_565, true);
					
					int faceColor = faceProcess.getFaceColor(processedImage);
					
					if (com.zenvetec.ContactPhoto.EditImage.autoContrast(processedImage) != 0) {
						result = RESULT_NOMEMORY;
					}
					else {
		
						int rs = Color.red(faceColor);
						int gs = Color.green(faceColor);
						int bs = Color.blue(faceColor);
						
						int rd = Color.red(colorto);
						int gd = Color.green(colorto);
						int bd = Color.blue(colorto);
						
						if (com.zenvetec.ContactPhoto.EditImage.morphColors(processedImage, rs, gs, bs, rd, gd, bd) != 0) {
							result = RESULT_NOMEMORY;
						}
					}
					
				}
				catch(OutOfMemoryError e) {
					result = RESULT_NOMEMORY;
					handler.sendEmptyMessage(0);
				}
				catch(Exception e) {
					result = RESULT_UNKNOWN;
					handler.sendEmptyMessage(0);
				}
				handler.sendEmptyMessage(0);
			}

		};
		thread.start();
	}
	
	/**
	 * Returns the palette color nearest to the sampled face color by squared RGB distance and
	 * selects that entry in the gallery. Example: a face color of 230,190,150 is 21 from entry 1
	 * (229,194,152) but 93 from entry 2 (228,185,142), so entry 1 wins unless another entry is
	 * closer.
	 */
	private int matchColors() {
		int ColorsOfs = 0;
		int ColorsNum = FaceColors.length/3;
		int found = -1;
		
		int c = faceProcess.getFaceColor(); 
		int dst;
		// The start value 390,150 is twice the largest possible distance, 3*255*255 = 195,075, so
		// the first entry always replaces it and found is set whenever the table has entries.
		int min = 255*255*6;
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);
		
		for (int i = 0; i < ColorsNum; i++) {
			dst = (FaceColors[ColorsOfs + i*3] - r)*(FaceColors[ColorsOfs + i*3] - r) + 
					(FaceColors[ColorsOfs + i*3 + 1] - g)*(FaceColors[ColorsOfs + i*3 + 1] - g) +
					(FaceColors[ColorsOfs + i*3 + 2] - b)*(FaceColors[ColorsOfs + i*3 + 2] - b);
					
			if (dst < min) {
				min = dst;
				found = i;
			}
		}
		
		if (found != -1) {
			sel_colors.setSelection(found);
			c = Color.rgb(FaceColors[ColorsOfs + found*3],
					FaceColors[ColorsOfs + found*3+1],
					FaceColors[ColorsOfs + found*3+2]);
		}
		
		return c;
	}
	
	/**
	 * Share mode shows save, send and filter controls and hides OK and Cancel; touches on the
	 * image are no longer handled.
	 */
	private void setShareMode() {
		processTap = false;
		mode = MODE_SHARE;
		shareLayout.setVisibility(View.VISIBLE);
		okCancelLayout.setVisibility(View.INVISIBLE);
		nofaceLayout.setVisibility(View.INVISIBLE);
		bottombarLayout.setVisibility(View.VISIBLE);
		colorsbarLayout.setVisibility(View.INVISIBLE);
		addonsbarLayout.setVisibility(View.VISIBLE);
		filterbarLayout.setVisibility(View.INVISIBLE);
		tapTextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Crop mode lets the image view draw and edit the crop frame; Cancel gets the skip image, and
	 * invalidate redraws so the frame appears.
	 */
	private void setCropMode() {
		processTap = false;
		mode = MODE_CROP;
		shareLayout.setVisibility(View.INVISIBLE);
		okCancelLayout.setVisibility(View.VISIBLE);
		nofaceLayout.setVisibility(View.INVISIBLE);
		bottombarLayout.setVisibility(View.GONE);
		tapTextView.setVisibility(View.VISIBLE);
		tapTextView.setText(R.string.crop);
		buttonCancel.setImageResource(R.drawable.skip_btn);
		
		imageView.invalidate();
	}
	
	/**
	 * Waits for a tap on the image; ProcessMouseEvent turns that tap into a skin point and moves
	 * on to crop mode.
	 */
	private void setNoFaceMode() {
		processTap = false;
		mode = MODE_NOFACE;
		shareLayout.setVisibility(View.INVISIBLE);
		okCancelLayout.setVisibility(View.INVISIBLE);
		bottombarLayout.setVisibility(View.GONE);
		nofaceLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the color gallery and Cancel as skip, then starts processing at once toward the
	 * palette color nearest the face.
	 */
	private void setToneMode() {
		processTap = true;
		mode = MODE_TONE;
		filtered = false;
		shareLayout.setVisibility(View.INVISIBLE);
		okCancelLayout.setVisibility(View.VISIBLE);
		nofaceLayout.setVisibility(View.INVISIBLE);
		tapTextView.setVisibility(View.VISIBLE);
		bottombarLayout.setVisibility(View.VISIBLE);
		colorsbarLayout.setVisibility(View.VISIBLE);
		addonsbarLayout.setVisibility(View.INVISIBLE);
		filterbarLayout.setVisibility(View.INVISIBLE);
		tapTextView.setText(R.string.tap_text);
		buttonCancel.setImageResource(R.drawable.skip_btn);
		// Processing runs on a worker thread, so this call returns before the edited image
		// appears.
		processAll(matchColors()); 
	}

	/**
	 * Opens the filter controls and builds a Filter from the current output image sized to the
	 * view; if that fails, a toast is shown and filter keeps its previous value.
	 */
	private void setFilterMode() {
		processTap = true;
		mode = MODE_FILTER;
		// A programmatic change arrives in onProgressChanged with fromUser false and is ignored,
		// so the first preview is drawn explicitly below.
		filterStrength.setProgress(INITIAL_FILTER_STRENGTH); //init filter strength
		
		shareLayout.setVisibility(View.INVISIBLE);
		okCancelLayout.setVisibility(View.VISIBLE);
		nofaceLayout.setVisibility(View.INVISIBLE);
		tapTextView.setVisibility(View.VISIBLE);
		bottombarLayout.setVisibility(View.VISIBLE);
		colorsbarLayout.setVisibility(View.INVISIBLE);
		addonsbarLayout.setVisibility(View.INVISIBLE);
		filterbarLayout.setVisibility(View.VISIBLE);
		
		tapTextView.setText(R.string.tap_text_filter);
		buttonCancel.setImageResource(R.drawable.cancel_btn);
		
		try {
			filter = new Filter(useProcessed?processedImage:initialImage, this, imageView.getWidth(), imageView.getHeight());
		}
		catch (OutOfMemoryError e) {
    		Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG).show();
    		return;
		}
		catch (Exception e) {
    		Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG).show();
    		return;
		}
		
		imageView.setImageBitmap(filter.filter(INITIAL_FILTER_STRENGTH));
		imageView.fit();
	}
	
	
	// ////////////////////////////////////////////////////////////////

	public boolean ProcessMouseEvent(MotionEvent event) {
		
		// Touch handler for the image view: returns true when this activity used the event. In
		// no-face mode a lift sets the skin point; in tone and filter modes press and lift switch
		// between the before and after images.
		boolean handled = true;
		
    	if (mode == MODE_NOFACE) {
	    	switch ( event.getAction() & MotionEvent.ACTION_MASK)
	        {
	            case MotionEvent.ACTION_UP:
	                PointF pt = new PointF(event.getX(), event.getY());
	                pt = imageView.screenToImage(pt);
	                // The touch is converted from screen to image coordinates before it is stored
	                // as the skin point.
	                faceProcess.setSkinPoint(pt);
	            	setCropMode();
	            	break;
	        }
    	}
    	// image view
    	else if (processTap) {
    		
    		if (mode == MODE_FILTER) {
    			if (filter == null)
    				handled = false;
    			else {
					switch ( event.getAction() & MotionEvent.ACTION_MASK)
			        {
			            case MotionEvent.ACTION_DOWN:
			            	// Filter mode compares against the filter's own copies rather than the
			            	// activity's bitmaps.
			            	imageView.setImageBitmap(filter.getInitialImage());
			            	break;
			            case MotionEvent.ACTION_UP:
			            	imageView.setImageBitmap(filter.getProcessedImage());
			            	break;
			        }
    			}
    		}
    		else {
	    		// Before/after comparison needs both bitmaps; while processedImage is still null
	    		// the event is not handled.
	    		if (initialImage == null || processedImage == null)
	    			handled = false;
	    		
		    	else {
					
					switch ( event.getAction() & MotionEvent.ACTION_MASK)
			        {
			            case MotionEvent.ACTION_DOWN:
			            	imageView.setImageBitmap(initialImage);
			            	break;
			            case MotionEvent.ACTION_UP:
			            	imageView.setImageBitmap(processedImage);
			            	break;
			        }
		    	}
    		}
    	}
    	else {
    		handled = false;
    	}
    	
    	return handled;
	}
	
	// ////////////////////////////////////////////////////////////////

	// layout API
	public boolean isCropMode() {
		// Used by the image view to decide whether to draw and edit the crop frame.
		return mode == MODE_CROP;
	}
	
	public RectF getCropRect() {
		
		// Returns a copy so the caller can change it without touching cropRect; setCropRect, in
		// contrast, stores the given object itself.
		return new RectF(cropRect);
	}
	
	public int getWidth() {
		// Returns 1 instead of 0 while no image is loaded; getHeight does the same.
		return  initialImage != null ? initialImage.getWidth() : 1;
	}
	
	public int getHeight() {
		return initialImage != null ? initialImage.getHeight() : 1;
	}
	
	public float getAspect() {
		return aspect;
	}
	
	public void setCropRect(RectF rect) {
		cropRect = rect;
	}
	
	// ////////////////////////////////////////////////////////////////
	
	@Override
	public void onBackPressed() {
		
		// Back steps out of each mode: crop and no-face leave the activity, tone reloads the file
		// from scratch, and filter acts like Cancel. While mode is still -1 nothing happens.
		switch(mode) {
			case MODE_CROP:
				super.onBackPressed();
				break;
	
			case MODE_TONE:
				// freeImages recycles initialImage, so loadImage decodes the file again and the
				// user starts over from crop or no-face mode.
				freeImages();
				loadImage();
				break;
			case MODE_FILTER:
				reject();
				break;
			case MODE_SHARE:
			{
				// After an accepted filter processedImage is no longer the plain tone result, so
				// the file is reloaded instead.
				if (filtered) {
					freeImages();
					loadImage();
				}
				else {
					// start tone mode
					processTap = true;
					// Restores the tone-mode layout by hand instead of calling setToneMode, so the
					// current processedImage is kept and not reprocessed.
					mode = MODE_TONE;

					shareLayout.setVisibility(View.INVISIBLE);
					okCancelLayout.setVisibility(View.VISIBLE);
					tapTextView.setVisibility(View.VISIBLE);
					bottombarLayout.setVisibility(View.VISIBLE);
					colorsbarLayout.setVisibility(View.VISIBLE);
					addonsbarLayout.setVisibility(View.INVISIBLE);
					filterbarLayout.setVisibility(View.INVISIBLE);
					tapTextView.setText(R.string.tap_text);
					buttonCancel.setImageResource(R.drawable.skip_btn);
				}
			}
			break;
			case MODE_NOFACE:
				super.onBackPressed();
				break;
		}
			
	}
	
	// ////////////////////////////////////////////////////////////////
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       // Returning true keeps the options menu visible.
       super.onPrepareOptionsMenu(menu);
       return true;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Handle item selection
	      case R.id.settings:
	      {
	          Intent ii = new Intent(this, Prefs.class);
	          // Started for a result so that onActivityResult can apply changed settings.
	          startActivityForResult(ii, SETTINGS);
	      }
	      break;
	      case R.id.about:
	      {
	          Intent ii = new Intent(this, About.class);
	          startActivity(ii);
	      }
	      break;

	    default:
	      handled = false;
	      break;
	    }
		
		return handled;
	}

	/**
	 * RESULT_OK here is this class's own constant, 0, which hides the one inherited from Activity.
	 */
	@Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // settings screen returns result code 0
        if ( resultCode == RESULT_OK && requestCode == SETTINGS ) {
        	Background.setBackground(this, false);

        	// recalc layout
        	aspect = Prefs.getCropProp(this);
        	
        	// Only crop mode shows the frame, so it is rebuilt now with the new proportion; other
        	// modes pick it up on the next load.
        	if (mode == MODE_CROP) {
        		initCropRect();
        	}
        }
    }

	
	@Override
	protected void onDestroy() {

		// Ads are stopped before the superclass teardown; the billing service exists only if
		// inAppPurchase ran, hence the null check before unbinding.
		AdsManager.stopAdsInView(this, bannerView);
	
		super.onDestroy();
		mPurchaseDatabase.close();
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}

	/**
	 * The boolean from checkLicense is not used; the save or send happens inside it, either at
	 * once or from the dialog.
	 */
	void save_send(boolean send) {
		checkLicense(send);
	}
	
	/**
	 * Saves or sends immediately when no watermark applies or a purchase is recorded; otherwise
	 * asks first, and returns false when the dialog is shown. The Yes answer starts a purchase or
	 * opens the full version's store page without saving, and No stamps the watermark and then
	 * saves or sends.
	 */
	private boolean checkLicense(boolean send){
		
		
		boolean result = true;

		if (!ContactPhotoActivity.noWaterMarks &&
				(ContactPhotoActivity.inAppPurchase || ContactPhotoActivity.freeVersion)) 
		{
			if (ContactPhotoActivity.inAppPurchase) {
				// Any purchased row counts as a license.
				final Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
				// if purchased successfully - save
				if (cursor.getCount() > 0) {
					if (send)
						send();	
					else 
						save();
					return result;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.watermarkmsg);
			String strYes = getString(R.string.yes);
			String strNo = getString(R.string.no);

			builder.setMessage(message)
				       .setCancelable(false)
				       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   if (ContactPhotoActivity.inAppPurchase) {
				        		   inAppPurchase();
				        	   }
				        	   else {
							    	   Intent intent = new Intent(Intent.ACTION_VIEW);
		 			                intent.setData(Uri.parse("market://details?id=com.zenvetec.beautifulface"));
					               startActivity(intent);
				        	   }
				        	   dialog.dismiss();
				           }
				       })
				       .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // The watermark is drawn into processedImage before it is written.
				        	   addWaterMark();
								if (send)
									send();	
								else 
									save();
		                        dialog.dismiss();
				           }
				       });
			AlertDialog alert = builder.create();
			alert.show();
			result = false;
		}
		else {
			if (send)
				send();
			else
				save();
		}
		return result;
	}

	/**
	 * Creates the Handler, observer and billing service on each call, registers the observer with
	 * ResponseHandler, and shows one of the two billing dialogs when billing is unsupported or the
	 * purchase request is refused.
	 */
	private void inAppPurchase() {
		
		// handler
		mHandler = new Handler();
		mDungeonsPurchaseObserver = new EditImagePurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		
		// register
		ResponseHandler.register(mDungeonsPurchaseObserver);

		// do check
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		else {
			if (!mBillingService.requestPurchase("face_fix_saver", "")) { // item to purchase, developer payload
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}
	}
	
	/**
	 * Receives billing callbacks through the Handler passed to it; here it triggers the one-time
	 * restore and records when that restore succeeds.
	 */
	private class EditImagePurchaseObserver extends PurchaseObserver {
	     public EditImagePurchaseObserver(Handler handler) {
	            super(EditImage.this, handler);
	        }

		@Override
		public void onBillingSupported(boolean supported) {
            if (supported) {
                // Billing support is the point at which a restore of past purchases is attempted,
                // subject to the DB_INITIALIZED flag.
                restoreDatabase();
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
			}
			
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
				
			} 
				
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Only a successful restore sets the flag, so a failed one is tried again the next
            // time billing support is confirmed.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
		}
	}
	
    /** ID for the dialog that tells the user that cannot connect
     * to the server. */
   private static final int DIALOG_CANNOT_CONNECT_ID = 1;

   /** ID for the dialog that tells the user that billing
    * is not supported. */
   private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

   /**
    * Builds the two billing warning dialogs for showDialog; any other ID returns null.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
       Dialog dialog;
       switch (id) {
           case DIALOG_CANNOT_CONNECT_ID:
               dialog = createDialog(R.string.cannot_connect_title,
                       R.string.cannot_connect_message);
               break;
           case DIALOG_BILLING_NOT_SUPPORTED_ID:
               dialog = createDialog(R.string.billing_not_supported_title,
                       R.string.billing_not_supported_message);
               break;
           default:
               dialog = null;
               break;
       }
       return dialog;
   }

   /**
    * Fills the placeholders from the default locale, in lower case: with language en and country
    * US, %lang% becomes en and %region% becomes us.
    */
   private String replaceLanguageAndRegion(String str) {
       // Substitute language and or region if present in string
       if (str.contains("%lang%") || str.contains("%region%")) {
           Locale locale = Locale.getDefault();
           str = str.replace("%lang%", locale.getLanguage().toLowerCase());
           str = str.replace("%region%", locale.getCountry().toLowerCase());
       }
       return str;
   }
   
   /**
    * Warning dialog with OK, which only closes it, and Learn more, which opens the help address
    * after locale substitution.
    */
   private Dialog createDialog(int titleId, int messageId) {
       String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
       final Uri helpUri = Uri.parse(helpUrl);

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(titleId)
               .setIcon(android.R.drawable.stat_sys_warning)
               .setMessage(messageId)
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok, null)
               .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                       startActivity(intent);                      }
               });

       return builder.create();
   }
	
    /**
     * Draws the watermark text in light gray into the bottom-right corner of processedImage, and
     * only in the free version.
     */
    void addWaterMark() {
    	if (ContactPhotoActivity.freeVersion) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);        	
			Canvas c = new Canvas(processedImage);
			p.setColor(Color.rgb(192,192,192));
			// Text size is a 48th of the image height, for example 40 pixels on a 1920-pixel-high
			// image; the same value is used as the margin.
			int dtext = processedImage.getHeight()/48;
			p.setTextSize(dtext);
			
			int w = 0;
			int h = 0;
			Rect r = new Rect();

			String message = getString(R.string.watermark);
			int dh = 0;
			// First pass measures the text block: each line adds one and a half times its height,
			// and the widest line sets the width.
			for(String prt :  message.split("\n")) {
				p.getTextBounds(prt, 0, prt.length(), r);
				dh = r.height(); 
				h += dh*3/2;  
				w = Math.max(w, r.width());
			}
			
			// Right-aligned with a margin of dtext: width 1080 and text width 300 put x at 740.
			// With two 30-pixel lines h is 90, so on a 1920-pixel image the first baseline is
			// 1920-45-40 = 1835 and the next 1880.
			int x = processedImage.getWidth() - w - dtext;
			int y = processedImage.getHeight() - h/2 - dtext;
			for(String prt :  message.split("\n")) {
				c.drawText(prt, x,y,p);
				y += dh*3/2;
			}
		}
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags redraw the preview, and only while a filter exists.
		if (fromUser && filter != null) {
			imageView.setImageBitmap(null); 
			imageView.setImageBitmap(filter.filter(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
}
