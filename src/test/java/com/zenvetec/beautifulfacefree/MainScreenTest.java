/*
 * Robolectric tests drive the app's main screen, ContactPhotoActivity, and the Prefs and About
 * screens it opens, with no device. Each test first sets up the shadow world: granted permissions,
 * the camera feature, storage state or stored preferences. It then starts a fresh activity, clicks
 * its buttons or menu, and reads the outcome back from the shadows: started intents, toasts,
 * dialogs and files. The shadow activity keeps a queue of started activities, and each
 * getNextStartedActivity call takes one entry from it. Because of this, a test must read those
 * entries in the order the app started them.
 */
package com.zenvetec.beautifulfacefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The two permissions that loading a photo asks for; the permission test checks that a request
	 * has exactly this length, 2.
	 */
	private static final String[] STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	/**
	 * Shooting needs the camera permission on top of the two storage ones, so all three are
	 * granted together.
	 */
	private static final String[] CAMERA = {
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	@Before
	public void setUp() {
		Device.setUp();
	}

	/**
	 * setupActivity runs create, start and resume and makes the window visible, so buttons can be
	 * clicked at once; each call gives a new instance.
	 */
	private ContactPhotoActivity start() {
		return Robolectric.setupActivity(ContactPhotoActivity.class);
	}

	/**
	 * Permissions are granted on the application's shadow, so every activity started afterwards
	 * sees them when it checks.
	 */
	private void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/**
	 * Turns FEATURE_CAMERA on or off in the shadow package manager, so a test can choose which
	 * branch the shoot button takes.
	 */
	private void camera(boolean present) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, present);
	}

	/**
	 * Takes the next started activity from the shadow queue, so it can be read only once per
	 * opening of the editor. It fails unless that activity is EditImage, and returns the image
	 * path the editor was given.
	 */
	private static String editedPath(ShadowActivity activity) {
		Intent intent = activity.getNextStartedActivity();
		assertEquals(EditImage.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(EditImage.KEY_IMAGEPATH);
	}

	@Test
	public void startShowsTheButtonsOnTheChosenTexture() {
		// The texture is stored before start so that creating the activity already reads it and
		// puts the matching drawable behind the buttons.
		Prefs.setBackground(RuntimeEnvironment.getApplication(), Background.JEANS);
		ContactPhotoActivity activity = start();

		assertEquals("Load photo", ((Button) activity.findViewById(R.id.loadphoto_button)).getText().toString());
		assertEquals("Shoot photo", ((Button) activity.findViewById(R.id.shotphoto_button)).getText().toString());
		assertEquals("Settings", ((Button) activity.findViewById(R.id.settings_button)).getText().toString());
		View main = activity.findViewById(R.id.mainview_id);
		assertEquals(R.drawable.bakgmain_jeans_l, shadowOf(main.getBackground()).getCreatedFromResId());
	}

	@Test
	public void loadPhotoWithPermissionsOpensTheChooserThenTheEditorOnACopy() throws Exception {
		grant(STORAGE);
		ContactPhotoActivity activity = start();
		activity.findViewById(R.id.loadphoto_button).performClick();

		// With storage granted, the click starts a chooser for result under SELECT_PICTURE; the
		// intent it wraps is a GET_CONTENT for any image type.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ContactPhotoActivity.SELECT_PICTURE, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A content Uri backed by a five-byte stream. receiveResult hands RESULT_OK and this Uri
		// to the activity under the chooser's request code. The file at the editor's path then
		// holds the same five bytes, so the activity copied the stream into a file.
		Uri picked = Uri.parse("content://com.example.gallery/photos/7");
		byte[] data = { 1, 2, 3, 4, 5 };
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(data));
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

		String path = editedPath(shadowOf(activity));
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		assertEquals("Loading the photo…", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadPhotoAsksForPermissionsAndFollowsTheAnswer() {
		// No permissions are granted here, so the click asks for both storage permissions under
		// RC_HANDLE_OPENIMAGE_PERM instead of opening the chooser.
		ContactPhotoActivity activity = start();
		activity.findViewById(R.id.loadphoto_button).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, request.requestCode);
		assertEquals(2, request.requestedPermissions.length);
		shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog

		int granted = PackageManager.PERMISSION_GRANTED;
		// Both answers granted: the activity goes on and starts the chooser, just as a click with
		// permissions does.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { granted, granted });
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// A single denial among the two answers is enough for no activity to start; an alert
		// dialog carries the refusal message instead.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { granted, PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals("The permission was not granted, so this cannot be done.", message.getText().toString());
	}

	@Test
	public void aPermissionThatNeedsARationaleShowsTheSnackbarFirst() {
		// Only READ_EXTERNAL_STORAGE is marked as needing a rationale, and that is enough for the
		// click to show a snackbar instead of a permission request. The main looper is idled so
		// the snackbar's posted work runs before its views are looked up.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		ContactPhotoActivity activity = start();
		activity.findViewById(R.id.loadphoto_button).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getLastRequestedPermission());

		TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
		assertEquals("Loading a photo needs access to storage.", text.getText().toString());
		// Tapping the snackbar action is what finally sends the permission request, with the same
		// request code.
		activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
		assertEquals(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM,
				shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void shootPhotoWithoutACameraShowsTheToast() {
		// The permissions are present, so the missing camera feature is the only reason for the
		// toast.
		grant(CAMERA);
		camera(false);
		start().findViewById(R.id.shotphoto_button).performClick();
		assertEquals("This device has no camera.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shootPhotoCapturesIntoTheNextFreeFileAndOpensIt() throws Exception {
		grant(CAMERA);
		camera(true);
		ContactPhotoActivity activity = start();
		// Folder under external storage where captured photos are written; the names expected
		// below are resolved against it.
		File shoots = new File(Environment.getExternalStorageDirectory(), "Face Photo Editor/Contacts Shoots");

		activity.findViewById(R.id.shotphoto_button).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The system hands the camera the file that the app asked for as a media Uri.
		assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The first shot gets shoot.jpg. The file exists before the camera runs and is the first
		// entry in the media scanner's list.
		File shoot = new File(shoots, "shoot.jpg");
		assertEquals(shoot.getPath(), Device.MediaProvider.scanned.get(0));
		assertTrue(shoot.exists());

		// A second click, with shoot.jpg already there, picks shoot_1.jpg, the next free name, as
		// the second scanned path.
		activity.findViewById(R.id.shotphoto_button).performClick();
		capture = shadowOf(activity).getNextStartedActivityForResult();
		File shoot1 = new File(shoots, "shoot_1.jpg");
		assertEquals(shoot1.getPath(), Device.MediaProvider.scanned.get(1));

		// The result carries no data intent. The editor still opens shoot_1.jpg, so the activity
		// opens the last file it handed out rather than reading the result.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(shoot1.getPath(), editedPath(shadowOf(activity)));
	}

	@Test
	public void shootPhotoWithoutStorageShowsTheSdCardToast() {
		grant(CAMERA);
		camera(true);
		ContactPhotoActivity activity = start();
		// Storage is unmounted after start, so the check happens at click time: the SD card toast
		// shows and no capture is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.shotphoto_button).performClick();
		assertEquals("The SD card is not available. Mount it and try again.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void settingsOpenFromButtonAndMenuAndTheNewTextureShowsOnReturn() {
		// The controller is kept so the test can later pause and resume the same instance.
		ActivityController<ContactPhotoActivity> controller =
				Robolectric.buildActivity(ContactPhotoActivity.class).setup();
		ContactPhotoActivity activity = controller.get();
		// With vibration turned on, the settings click vibrates for 50 ms before it opens Prefs
		// for result.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("vibration", true).commit();
		activity.findViewById(R.id.settings_button).performClick();
		assertEquals(50, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(Prefs.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The options menu's settings item opens Prefs too, so the queue holds a second Prefs
		// intent.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
		assertEquals(Prefs.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The texture changes while the activity is alive; after pause and resume the wood
		// drawable shows, so the background is read again on resume.
		Prefs.setBackground(activity, Background.WOOD);
		controller.pause().resume();
		View main = activity.findViewById(R.id.mainview_id);
		assertEquals(R.drawable.bakgmain_wood_l, shadowOf(main.getBackground()).getCreatedFromResId());
	}

	@Test
	public void prefsShowTheThreeSettingsAndOkClosesThem() {
		// Checks the defaults in Prefs: crop 0.75, four textures with the first chosen, vibration
		// off. Every crop entry must parse as a float, since parseFloat throws and fails the test
		// otherwise.
		Prefs prefs = Robolectric.setupActivity(Prefs.class);
		ListPreference crop = (ListPreference) prefs.findPreference("cropprop");
		assertEquals("0.75", crop.getValue());
		for (CharSequence value : crop.getEntryValues()) {
			Float.parseFloat(value.toString());
		}
		ListPreference background = (ListPreference) prefs.findPreference("background");
		assertEquals(4, background.getEntryValues().length);
		assertEquals("0", background.getValue());
		assertFalse(((CheckBoxPreference) prefs.findPreference("vibration")).isChecked());

		// Storing the string "1" makes getCropProp return 1f, so the getter reads the stored list
		// value as a float.
		crop.setValue("1");
		assertEquals(1f, Prefs.getCropProp(prefs), 0);
		prefs.findViewById(R.id.ok_button).performClick();
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void aboutOpensFromTheMenu() {
		// About is started without a result. It is then built from that same intent, and the first
		// child of its content view holds the app name and version.
		ContactPhotoActivity activity = start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Face Photo Editor 1.0", text.getText().toString());
	}

	@Test
	public void aSharedStreamOpensInTheEditor() throws Exception {
		Uri stream = Uri.parse("content://com.example.files/shared/3");
		byte[] data = { 9, 8, 7 };
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(stream, new ByteArrayInputStream(data));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
		ContactPhotoActivity activity = Robolectric.buildActivity(ContactPhotoActivity.class, share).setup().get();

		assertArrayEquals(data, Files.readAllBytes(new File(editedPath(shadowOf(activity))).toPath()));
	}

	/**
	 * Looks for the buttons directly inside the first child of the dialog's content view and
	 * matches them by label. An AssertionError naming the label fails the test when none matches.
	 */
	private static Button dialogButton(Dialog dialog, String text) {
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View child = buttons.getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
				return (Button) child;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Three rounds on new instances. "Yes" opens a store search and finishes the activity. "Don't
	 * ask again" closes the dialog and finishes. After that, back finishes with no dialog, so the
	 * choice outlives the instance.
	 */
	@Test
	public void backOffersMoreAppsAndRemembersDontAskAgain() {
		ContactPhotoActivity activity = start();
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		dialogButton(dialog, "Yes").performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:Example Publisher", market.getDataString());
		assertTrue(activity.isFinishing());

		activity = start();
		activity.onBackPressed();
		dialog = ShadowDialog.getLatestDialog();
		dialogButton(dialog, "Don't ask again").performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());

		// The last dialog is cleared, so a null afterwards means the third back press showed no
		// dialog at all.
		ShadowDialog.reset();
		activity = start();
		activity.onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(activity.isFinishing());
	}
}
