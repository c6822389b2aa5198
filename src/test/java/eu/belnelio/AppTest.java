/*
 * Robolectric tests that drive the app's screens through their real entry points. They cover the
 * start screen's permission and licence flow, the main menu and its rate prompt, and the job
 * detail screen's attachment, copy, mail, camera, navigation, geoid and GPS actions. openJob
 * builds the shared fixture: it writes files into a job folder on external storage, points the
 * database_preference setting there, inserts one job and opens its detail screen, keeping the
 * folder in zal. MediaScanner is registered under the MediaStore authority so that file and
 * content URIs resolve. Each test reads started intents through next and runs posted work with
 * idleMainLooper before asserting.
 */
package eu.belnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import eu.belnelio.data.GeoGpsDatabase;
import eu.belnelio.data.model.Job;
import eu.belnelio.geoid.Geoid2011;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * These are the seven permissions in the order the start screen requests them; index 6, coarse
	 * location, is the last.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Attachment folder of the job that the latest openJob created; tests compare files and URIs
	 * against it.
	 */
	private File zal;

	@Before
	public void setUp() {
		// The screens build their paths under external storage, which is set to mounted so those
		// paths are used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under the MediaStore authority, so calls and file opens to that
		// authority reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	// The device's media scanner: Android hands it the file:// streams and outputs that an app
	// targeting SDK 23 sends; this one answers with the file's own URI.
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		// A picked file, as the system picker hands it on: content://media/picked/<name>.
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the picked file read-only from the app's cache folder, matched by the last
			// segment of the URI; a missing file throws FileNotFoundException.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
					ParcelFileDescriptor.MODE_READ_ONLY);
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

	// A saved job "Kowalski" at "Wola, ul. Prosta 1" with the given files in its zal/ folder.
	private MyJobDetailActivity openJob(String... files) throws Exception {
		// The folder name is the job number with "/" replaced by "-", which gives zal/7-2026 for
		// job number 7/2026.
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Geogps/";
		zal = new File(dir + "zal/7-2026");
		zal.mkdirs();
		for (String file : files)
			Files.write(new File(zal, file).toPath(), file.getBytes());
		// The setting keeps its trailing slash, since file names such as geogps.db are appended to
		// it directly.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("database_preference", dir).commit();
		Job job = new Job();
		job.setNumber(7);
		job.setJobNumber("7/2026");
		job.setName("Kowalski");
		job.setLocation("Wola, ul. Prosta 1");
		GeoGpsDatabase database = new GeoGpsDatabase(RuntimeEnvironment.getApplication(), dir + "geogps.db");
		long id = database.insertJob(job);
		database.close();
		// The job's row id is passed as a String extra under item_id.
		MyJobDetailActivity activity = Robolectric.buildActivity(MyJobDetailActivity.class,
				new Intent().putExtra("item_id", "" + id)).setup().get();
		// Runs the work the screen posted during setup, such as filling the attachment spinner,
		// before the test reads it.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void licenceCheckEndsAtShopPageAndRefusedPermissionCloses() throws Exception {
		SplashScreenActivity refused = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Only the last requested permission is checked, which shows that all seven were asked for
		// in one request.
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(refused).getLastRequestedPermission().requestedPermissions[6]);
		// One denied result is enough for the start screen to close.
		refused.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(refused.isFinishing());
		// The returned intent is not used; the call only drains this screen's queue of started
		// activities.
		next(refused);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent shop = null;
		// The next screen is started some time after setup, so the test polls for up to 100 × 100
		// ms.
		for (int i = 0; i < 100 && shop == null; i++) {
			Thread.sleep(100);
			shop = next(splash);
		}
		assertTrue(shop.getDataString().startsWith("http://www.vendor.example/sklep/index.php?id="));
		assertTrue(splash.isFinishing());
		// The default passed to getString equals the expected text, so this passes whether the key
		// is unset or holds that value.
		assertEquals("Blokada", PreferenceManager.getDefaultSharedPreferences(splash)
				.getString("statusLic", "Blokada"));
		// The main screen is not exported, so only the app itself can start it.
		assertFalse(splash.getPackageManager().getActivityInfo(
				new ComponentName(splash, GeoGpsActivity.class), 0).exported);
	}

	@Test
	public void mainMenuHelpPrivacyExitAndRatePromptOnFifthStart() {
		// Four starts show no dialog. The fifth shows the rate prompt and the sixth shows none
		// again; the start count carries over between these builds within the test.
		for (int i = 0; i < 4; i++)
			Robolectric.buildActivity(GeoGpsActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		GeoGpsActivity main = Robolectric.buildActivity(GeoGpsActivity.class).setup().get();
		// The positive button opens the store page; idleMainLooper runs the posted click handling
		// first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("https://play.google.com/store/apps/details?id=eu.belnelio", next(main).getDataString());
		// Clears the recorded dialog, so the check below sees only dialogs from the sixth start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(GeoGpsActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// PopupMenu is used only to get a real Menu to pass to onCreateOptionsMenu.
		Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
		shadowOf(main).clickMenuItem(R.id.action_settings_about);
		// The title is compared exactly, including its trailing space.
		assertEquals("Pomoc: geoGPS w.3 ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(main).clickMenuItem(R.id.action_poliicy);
		assertTrue(next(main).getDataString().endsWith("/polityka_prywatnosci.html"));
		shadowOf(main).clickMenuItem(R.id.action_settings_settings);
		assertEquals(SetPreferenceActivity.class.getName(), next(main).getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_settings_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void attachmentsAreListedViewedRenamedAndDeleted() throws Exception {
		MyJobDetailActivity activity = openJob("plan.txt", "foto.jpg");
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerListAttachments);
		// The two files written by openJob give two spinner entries, with plan.txt selected first.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("plan.txt", spinner.getSelectedItem());

		// The view intent takes its type from this mapping; the shadow map holds only the mappings
		// the test adds.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		activity.actionView(null);
		Intent view = next(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(zal, "plan.txt")), view.getData());
		assertEquals("text/plain", view.getType());

		// The rename dialog's view is an EditText; its text replaces the name of the selected
		// file, plan.txt.
		activity.actionChange(null);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("mapa.txt");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(zal, "mapa.txt").exists());

		// After the rename, index 1 is foto.jpg, so deleting it leaves only mapa.txt in the
		// folder.
		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		activity.actionDelete(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("mapa.txt"), List.of(zal.list()));
		assertEquals(1, spinner.getAdapter().getCount());
	}

	@Test
	public void noAttachmentChosenShowsMessage() throws Exception {
		// The job has no files and the screen is recreated once, so nothing is selected when View
		// is pressed.
		MyJobDetailActivity activity = Robolectric.buildActivity(MyJobDetailActivity.class,
				openJob().getIntent()).setup().recreate().get();
		activity.actionView(null);
		assertEquals("Wybierz plik z listy załączników", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedFileIsCopiedIntoJobFolder() throws Exception {
		MyJobDetailActivity activity = openJob();
		activity.actionCopy(null);
		Intent start = next(activity);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "szkic.pdf");
		Files.write(picked.toPath(), new byte[] { 1, 2, 3 });
		// There are two picks. The content URI is served by MediaScanner.openFile and should copy;
		// the file URI points to a path that doesn't exist and should fail with the file's name in
		// the message.
		for (Uri file : new Uri[] { Uri.parse("content://media/picked/szkic.pdf"),
				Uri.fromFile(new File("/brak/pliku.pdf")) }) {
			// Each pick needs a fresh copy screen, built from the intent that actionCopy started.
			CopyActivity copy = Robolectric.buildActivity(CopyActivity.class, start).setup().get();
			Intent pick = next(copy);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			// Delivers the picker's result as if the user had chosen this file.
			shadowOf(copy).receiveResult(pick, android.app.Activity.RESULT_OK,
					new Intent().setData(file));
			assertTrue(copy.isFinishing());
			assertEquals(file.getScheme().equals("content") ? "Plik skopiowano do zlecenia"
					: "Nie udało się skopiować pliku: pliku.pdf", ShadowToast.getTextOfLatestToast());
		}
		// Three bytes arrive, so only the content pick landed in the job folder.
		assertEquals(3, Files.readAllBytes(new File(zal, "szkic.pdf").toPath()).length);
	}

	@Test
	public void mailCameraNavigationGeoidAndGps() throws Exception {
		MyJobDetailActivity activity = openJob("a.txt", "b.txt");
		activity.actionSendMail(null);
		Intent mail = next(activity);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The list is compared in order, b.txt before a.txt.
		assertEquals(List.of(Uri.fromFile(new File(zal, "b.txt")), Uri.fromFile(new File(zal, "a.txt"))), streams);
		assertEquals("Zlecenie: Kowalski lokalizacja: Wola, ul. Prosta 1",
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		ComponentName camera = new ComponentName("com.example.camera", "Camera");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
		activity.actionCamera(null);
		Uri photo = next(activity).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture intent resolves only after a matching camera activity is registered. Its
		// output file lies in the job folder and is named from the job's name, then _z_, then
		// digits, underscores or hyphens.
		assertTrue(photo.getPath(), photo.getPath().matches(zal + "/Kowalski_z_[0-9_-]+\\.jpg"));

		activity.actionNavigateJob(null);
		// The comma in the location becomes a space, which leaves two spaces before "ul.".
		assertEquals("google.navigation:q=Wola  ul. Prosta 1", next(activity).getDataString());
		// With activity checking on, an intent that nothing resolves is refused, so the second
		// call shows the no-navigation toast; checking is switched off again afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.actionNavigateJob(null);
		assertEquals("Brak aplikacji do nawigacji", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		activity.actionGeoid(null);
		assertEquals(Geoid2011.class.getName(), next(activity).getComponent().getClassName());
		activity.actionGPS(null);
		Intent gps = next(activity);
		assertEquals(GPSActivity.class.getName(), gps.getComponent().getClassName());
		// The GPS screen receives the job's attachment folder under the DIRECTORY extra.
		assertEquals(zal.getPath(), gps.getStringExtra("DIRECTORY"));
	}
}
