/*
 * Home screen that gets a face photo from the camera, the gallery or a share intent and hands its
 * file path to the EditImage activity. The camera and gallery buttons go through
 * RequestPermissions, and onRequestPermissionsResult forwards the results back to it. The camera
 * path keeps its target file in the static shotFileName, which onActivityResult later passes to
 * loadImage. A shared stream is first copied into a temp file named by tempManager. Ads start in
 * onCreate and stop in onDestroy, and the background is reapplied on resume and when the settings
 * screen returns.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ContactPhotoActivity extends Activity implements View.OnClickListener {

	static final boolean useFlurry = true;
	public static boolean freeVersion = true;
	public static boolean noStore = false;
	public static boolean noFB = false;
	public static boolean noWaterMarks = true;
	public static boolean inAppPurchase = false;
	public static final String flurryID = "YOUR_FLURRY_ID";
	public static final String faceBookID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String folderName = "Example Face Photos";
	/**
	 * Shared temp-file provider; writeTmpFile asks it for a .jpg name with the prefix Face.
	 */
	public static TempManager tempManager = new TempManager (folderName); 
    public static final int SELECT_PICTURE = 1;
    private static final int SHOT_PICTURE = 2;
    private static final int FACEBOOK = 3;
    private static final int SETTINGS = 4;
    /**
     * Static so the path chosen in camera() is still there when onActivityResult handles
     * SHOT_PICTURE.
     */
    private static String shotFileName;
	
	private static Uri mImageUri; 
	
	public static final String moreSoftMarketAddress = "market://search?q=pub:Example Publisher";
	public static final String appMarketAddress = "market://details?id=com.zenvetec.beautifulfacefree";
	public static final String appProMarketAddress = "market://details?id=com.zenvetec.beautifulface";
    private Vibrator vibrator;

	View bannerView;
	private boolean hasCamera;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		hasCamera = false;
		// Any exception while querying the package manager counts as no camera, so camera() then
		// only shows the cantcamera message.
		try{
			PackageManager pm = getPackageManager();
			if(pm.hasSystemFeature( PackageManager.FEATURE_CAMERA ) ){
				hasCamera = true;
			}else{
				hasCamera = false;
			}
		}catch(Exception e){
			hasCamera = false;
		}
        
		AdsManager.startAds(this);
        bannerView = AdsManager.startAdsInView(this);
        
		View loadphotoButton = findViewById(R.id.loadphoto_button);
		loadphotoButton.setOnClickListener(this);

		View shotButton = findViewById(R.id.shotphoto_button);
		shotButton.setOnClickListener(this);

		View settingsButton = findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(this);
		
		
		Background.setBackground(this, true);		
		
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// Runs after the screen is set up; for a share intent it may start the editor on top of it
		// at once.
		checkFromShareMenu();
	}

	
	
	public void onClick(View v) {
		// A 50 ms buzz on every button press, but only when the vibration preference is on and the
		// service exists.
		if(Prefs.getVibration(this)&& vibrator != null) vibrator.vibrate(50);

		switch (v.getId()) {
		case R.id.shotphoto_button:
		    RequestPermissions.requestCameraPermission(this,findViewById(R.id.shotphoto_button));	
			break;

		case R.id.loadphoto_button:
			RequestPermissions.requestOpenImagePermission(this, findViewById(R.id.loadphoto_button));
			break;

			case R.id.settings_button:
	            Intent intent = new Intent(this, Prefs.class);
	            startActivityForResult(intent,SETTINGS);
				break;
			}
	}
 
	
    /**
     * Resolves a content URI to a file path through the MediaStore DATA column and returns null
     * when the query gives no cursor.
     */
    public String getPath(Uri uri)
    {
        String []projection = {android.provider.MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri,projection, null, null, null);
        String ret= null;
        if(cursor!=null) 
        { 
  
          int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);
          cursor.moveToFirst();
          ret= cursor.getString(column_index);
        } 
          return ret;
        }	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results do nothing. SETTINGS only reapplies the background, since
		// the texture may have changed, and both picture codes show the loading toast first.
		if (resultCode == RESULT_OK) {
			if(requestCode == SETTINGS) {
				Background.setBackground(this,true);
			}else{
			
				Toast.makeText(this, getString(R.string.loading),Toast.LENGTH_SHORT).show();
			
				if (requestCode == SELECT_PICTURE) {
					Uri selectedImageUri = data.getData();
				
					// Converts the picked URI to a path string with Utils.loadUri before handing
					// it on.
					String selectedImagePath=Utils.loadUri(selectedImageUri,this);
	            
					loadImage(selectedImagePath);
				}
			
				if (requestCode == SHOT_PICTURE) {
					loadImage(shotFileName);
				}
			}
		}
	}


    /**
     * Builds a free name in <storage>/<app_name>/Contacts Shoots/: shoot.jpg, else the first
     * missing shoot_N.jpg. With shoot.jpg and shoot_1.jpg present it returns shoot_2.jpg. It
     * returns null and shows cantsdcard when external storage is not mounted.
     */
    private String getShotFileName(){
    	String shotsFolder, shotFileName;
   		String state = Environment.getExternalStorageState();
    	String filename = null;
    	if (!Environment.MEDIA_MOUNTED.equals(state)) {
    	         String errmsg = getString(R.string.cantsdcard);
     	         Toast.makeText(this,errmsg, Toast.LENGTH_LONG).show();	
     	         return null;
     	}else{       
            shotsFolder = Environment.getExternalStorageDirectory().toString() +
                "/" + getString( R.string.app_name) + "/Contacts Shoots/";
            File tempFolder = new File(shotsFolder);
            tempFolder.mkdirs();
            shotFileName = "shoot";
            File tempFile = new File(shotsFolder+shotFileName+".jpg");
			if(tempFile.exists()){
				for(int i=1; ;i++){
				     	shotFileName =  "shoot_"+Integer.toString(i);
					   	tempFile = new File(shotsFolder+shotFileName+".jpg");
				    	if(! tempFile.exists()){
				    		break;
				       	}
					}
			}
	        filename = shotsFolder + shotFileName + ".jpg";    		
		}
    	return filename;
    }

    public void camera(){
    	if(! hasCamera){
    		String errmsg = getString(R.string.cantcamera);
     	     Toast.makeText(this,errmsg, Toast.LENGTH_LONG).show();	
    	} else {
    		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    	File tempFile;  
	    	try{
		    	// A null name from getShotFileName makes new File throw, which lands in the catch
		    	// and ends the call here.
		    	shotFileName = getShotFileName();
	    		tempFile = new File(shotFileName);
	    		// Clears the target path before the camera app writes its output there through
	    		// EXTRA_OUTPUT.
	    		tempFile.delete();
	    	}catch(Exception e){
	    		String errmsg = getString(R.string.cantsdcard);
	     	     Toast.makeText(this,errmsg, Toast.LENGTH_LONG).show();	
	     	     return;
	     		}    	
	    	mImageUri = Uri.fromFile(tempFile);
	
	    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
	    	startActivityForResult(cameraIntent, 
	    			SHOT_PICTURE );
    	}
    }

	
	private void loadImage(String selectedImagePath) {

		// The editor receives only the file path, under EditImage.KEY_IMAGEPATH.
		Intent intent = new Intent( ContactPhotoActivity.this, EditImage.class);

		intent.putExtra(EditImage.KEY_IMAGEPATH,
				selectedImagePath);

		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case R.id.settings:
	            Intent intent = new Intent(this, Prefs.class);
	            startActivityForResult(intent,SETTINGS);
	            return true;
	    
	        case R.id.about:
	            intent = new Intent(this, About.class);
	            startActivity(intent);
	            return true;
	    }
	    return false;
	}
	


	/**
	 * Copies the stream into a new temp .jpg in 16 KB chunks until read returns -1. It returns the
	 * path, null when tempManager gives no name, or an empty string on any exception, so callers
	 * must check for both.
	 */
	private String writeTmpFile(InputStream inputStream)
	{
		String str_Path = null;
		
		try {
			String filename = tempManager.getFileName("Face",""
					,".jpg");
			if(filename == null) return null;
			File file = new File (filename);

			
			// try-with-resources closes the output file even when a read or write fails; the input
			// stream stays open for the caller to close.
			try (FileOutputStream fOut = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				int bytesRead = 0;
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0)
				{
					fOut.write(buffer, 0, bytesRead);
				}
			}
			str_Path = filename;
		}
		catch (Exception e)
		{
            str_Path = "";
		}
		return str_Path;
	}
    /**
     * Handles only ACTION_SEND intents that carry EXTRA_STREAM: the content is copied through the
     * ContentResolver into a temp file and opened in the editor. Any failure inside the try is
     * swallowed, which leaves the home screen showing.
     */
    void checkFromShareMenu(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		if (Intent.ACTION_SEND.equals(action)) {
		
			if(extras.containsKey(Intent.EXTRA_STREAM)){
			
			   try{
				  Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
				  ContentResolver cr = getContentResolver();
				  
       	       InputStream in = cr.openInputStream(uri);
       	      	       
			   String path =  writeTmpFile(in);
			   in.close();
			   
			   // writeTmpFile signals failure with either null or an empty string.
			   if(path == null || path.equals("")){          		
            	  return;
               }
			   loadImage(path);
			   }
			   catch(Exception e){
            	   
               }
			} else{
				if(extras.containsKey(Intent.EXTRA_TEXT)){
			    }
		    	
			}
		    	
			
		}
    }
	   /**
	    * Public hooks that let other code finish the activity or run the default back handling,
	    * which onBackPressed below does not call.
	    */
	   public void processExit(){
			finish();
	   }

	   public void processBackButton(){
		      super.onBackPressed();
	   }
   
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// Back goes to MoreSoft.app_stoped with false instead of super.onBackPressed.
		MoreSoft.app_stoped(this, false);
	}
	
	@Override
	public void onDestroy() {
		// The banner view is stopped before the ads session as a whole, reversing the start order
		// in onCreate.
		AdsManager.stopAdsInView(this, bannerView);
		AdsManager.stopAds (this);
		
		super.onDestroy();
	}
  		

	@Override
	public void onStart() {
		super.onStart();
	}
  	
	@Override
	public void onStop() {
		super.onStop();
	}
  	

	/**
	 * Offers to open the paid version's store page at appProMarketAddress; setCancelable(false)
	 * means the dialog closes only through its buttons.
	 */
	private void notInFreeMessage(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final String m = getString(R.string.notinfree);
	    final String yes = getString(R.string.yes);
	    final String no = getString(R.string.no);
	    builder.setMessage( m )
	           .setCancelable(false)	           
	           .setPositiveButton(yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	  					Intent myIntent = new Intent(Intent.ACTION_VIEW);
	  					myIntent.setData(Uri.parse(ContactPhotoActivity.appProMarketAddress));
	  					startActivity(myIntent);	
	  					dialog.dismiss();

	               }
	           })
	   
	           .setNegativeButton(no, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
    }
	
	
		@Override
		public void onResume() {
			super.onResume();		
			// Reapplied on every resume so that a texture changed elsewhere shows when the user
			// returns to this screen.
			Background.setBackground(this, true);
		}
}
