/*
 * Drives the point-survey screen under Robolectric. Each test can write a point file, one "name x
 * y h" record per line, into a job's attachment folder under emulated external storage, and can
 * set the coordinate-system preference. It then launches the screen with that folder in the
 * DIRECTORY extra. Tests press actions, fill and confirm the latest dialog, and check the file
 * text, spinners, toasts, map markers and started intents. GPS fixes go through the shadow
 * location manager on a clock that moves one second per fix, and fix() joins any thread a fix
 * starts before the test asserts.
 */
package eu.belnelio;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.belnelio.geoid.Geoid2011;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsScreenTest {

	/**
	 * Both the spinner item text and the preference value for that system, so choose() and start()
	 * can use it alike.
	 */
	private static final String ZONE7 = "PUWG 2000 strefa 7";
	/**
	 * In zone 7 this record maps back to 52.2297 N, 21.0122 E, which is the fix the tests feed.
	 * The trailing newline lets more lines be appended to it.
	 */
	private static final String P1 = "P1 5788456 7500834 100\n";
	private File root;
	/**
	 * Attachment folder of job 1/2026, passed to the screen as DIRECTORY; the point file pkt.txt
	 * lives here.
	 */
	private File dir;
	private ActivityController<GPSActivity> screen;
	private GPSActivity activity;
	/**
	 * Fake clock in milliseconds, raised per fix so each location is newer than the last.
	 */
	private long time;

	@Before
	public void setUp() {
		// Without a mounted state the external storage path is not usable, and root would point
		// nowhere the screen writes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = new File(Environment.getExternalStorageDirectory(), "Geogps");
		dir = new File(root, "zal/1-2026");
		dir.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("database_preference", root + "/").commit();
	}

	/**
	 * A null system keeps whatever preference is already stored, which
	 * coordinateSystemFromSettings relies on. A null points string leaves no point file. setup()
	 * runs create, start and resume, and idling the main looper lets work the screen posted during
	 * start-up finish before the test acts.
	 */
	private void start(String system, String points) throws Exception {
		if (points != null) {
			Files.write(file().toPath(), points.getBytes());
		}
		if (system != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.edit().putString("activity_coordinate", system).commit();
		}
		screen = Robolectric.buildActivity(GPSActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GPSActivity.class)
						.putExtra("DIRECTORY", dir.getPath())).setup();
		activity = screen.get();
		ShadowLooper.idleMainLooper();
	}

	private File file() {
		return new File(dir, "pkt.txt");
	}

	private String points() throws Exception {
		return new String(Files.readAllBytes(file().toPath()));
	}

	/** A fix from the GPS provider; waits for the geoid loader thread it may start. */
	private void fix(double lat, double lon, double alt) throws Exception {
		// Accuracy is set to 3 m, and the elapsed-realtime nanos use the same clock as the time
		// (1000 ms gives 1000000000 ns), so both clocks agree on the fix's age.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setAccuracy(3);
		time += 1000;
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		// Threads alive before the fix are recorded so that any new one, such as a geoid loader,
		// can be joined for up to 10 s each. Otherwise the assertions could run before the model
		// is copied or read.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		ShadowLooper.idleMainLooper();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
			}
		}
	}

	/**
	 * Dialog helpers always act on the latest alert dialog, so a test must dismiss or confirm one
	 * before the next action opens another.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String field(int id) {
		return ((EditText) dialog().findViewById(id)).getText().toString();
	}

	private void fill(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private void ok() {
		dialog().getButton(BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private GoogleMap map() {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Selects the first-found item whose text equals system; a name with no match leaves the
	 * selection as it was.
	 */
	private void choose(String system) {
		Spinner systems = spinner(R.id.spinnerListCoordinatesSystems);
		for (int i = 0; i < systems.getCount(); i++) {
			if (systems.getItemAtPosition(i).equals(system)) {
				systems.setSelection(i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private void assertShown(double x, double y) {
		// Every character but digits and spaces is dropped, decimal points included, so only
		// whole-number readings parse as intended. The first two number groups are then compared
		// with x and y to within 1 unit.
		String[] xy = text(R.id.textCurrentPosition).replaceAll("[^0-9 ]", "").trim().split(" +");
		assertEquals(x, Double.parseDouble(xy[0]), 1);
		assertEquals(y, Double.parseDouble(xy[1]), 1);
	}

	private static void assertWarsaw(String prefix, String text) {
		assertTrue(text, text.startsWith(prefix));
		// The text after the prefix is split at the comma into latitude then longitude, each
		// checked to 1e-5 degrees.
		String[] latLon = text.substring(prefix.length()).split(",");
		assertEquals(52.2297, Double.parseDouble(latLon[0]), 1e-5);
		assertEquals(21.0122, Double.parseDouble(latLon[1]), 1e-5);
	}

	/**
	 * Dismissing the dialog keeps the next action's dialog as the latest one.
	 */
	private void assertNoFixMessage(int title) {
		assertEquals(activity.getString(title), shadowOf(dialog()).getTitle());
		assertEquals(activity.getString(R.string.gps_8), shadowOf(dialog()).getMessage());
		dialog().dismiss();
	}

	/**
	 * Feeds an orientation event with the given azimuth, then reads the renderer of the GL view
	 * and its angle field by reflection. In the stake-out test the result is -337.25 at 30 and
	 * -367.25 at 60, so it falls one degree per degree of azimuth.
	 */
	private float arrowAngle(float azimuth) throws Exception {
		activity.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { azimuth, 0, 0 }).build());
		Object glView = activity.findViewById(R.id.glSurfaceViewID);
		Field renderer = glView.getClass().getDeclaredField("renderer");
		renderer.setAccessible(true);
		Object arrow = renderer.get(glView);
		Field angle = arrow.getClass().getDeclaredField("angle");
		angle.setAccessible(true);
		return angle.getFloat(arrow);
	}

	@Test
	public void newAndDeletePointFile() throws Exception {
		start(ZONE7, null);
		// The typed name "pkt" is saved as pkt.txt, which then becomes the single spinner entry.
		activity.actionNewFileTXT(null);
		fill(R.id.newFileName, "pkt");
		ok();
		assertTrue(file().exists());
		Spinner files = spinner(R.id.spinnerListAttachments);
		assertEquals(1, files.getCount());
		assertEquals("pkt.txt", files.getSelectedItem());

		activity.actionDeleteFileTXT(null);
		ok();
		assertFalse(file().exists());
		// With the only file gone the spinner has no adapter, and adding a point opens a dialog
		// titled gps_6 instead of the point form.
		assertNull(files.getAdapter());
		activity.actionAddNewPoint(null);
		assertEquals(activity.getString(R.string.gps_6), shadowOf(dialog()).getTitle());
	}

	@Test
	public void addEditDeleteAndSearchPoints() throws Exception {
		// P10 has no height; it is written back with 0 once the file is saved.
		start(ZONE7, P1 + "P10 5788000 7500000\n");
		activity.actionAddNewPoint(null);
		// The ID "A 1" is stored as "A_1", and an empty height is stored as 0.
		fill(R.id.iDPoint, "A 1");
		fill(R.id.xPoint, "5788100.4");
		fill(R.id.yPoint, "7500200.6");
		ok();
		assertEquals(P1 + "P10 5788000 7500000 0\nA_1 5788100.4 7500200.6 0\n", points());

		// Editing starts from the selected point, here the first one, P1; only x is changed and
		// its other fields are kept.
		activity.actionEditPoint(null);
		assertEquals("P1", field(R.id.iDPoint));
		fill(R.id.xPoint, "5788460");
		ok();
		assertTrue(points(), points().startsWith("P1 5788460 7500834 100\nP10"));

		activity.actionDeletePoint(null);
		ok();
		assertEquals("P10 5788000 7500000 0\nA_1 5788100.4 7500200.6 0\n", points());

		// The search keeps only points whose names match "A", and the next edit then acts on the
		// filtered selection, A_1.
		activity.actionGPSSearch(null);
		((EditText) shadowOf(dialog()).getView()).setText("A");
		ok();
		Spinner list = spinner(R.id.spinnerListPoint);
		assertEquals(1, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("A_1: "));
		activity.actionEditPoint(null);
		fill(R.id.xPoint, "5788101");
		ok();
		assertEquals("P10 5788000 7500000 0\nA_1 5788101 7500200.6 0\n", points());
	}

	@Test
	public void malformedLinesAreSkipped() throws Exception {
		// Of the five lines only A1 and P1 are kept. "P2 5788000" lacks fields, the blank line is
		// empty, and "P3 X" has a non-number, so the screen shows toast gps_23.
		start(ZONE7, "A1 5788000 7500000 0\nP2 5788000\n\nP3 X 7500000\n" + P1);
		assertEquals(2, spinner(R.id.spinnerListPoint).getCount());
		assertEquals(activity.getString(R.string.gps_23), ShadowToast.getTextOfLatestToast());
		// Deleting the selected A1 rewrites the file from the parsed points, so the skipped lines
		// are dropped from it too.
		activity.actionDeletePoint(null);
		ok();
		assertEquals(P1, points());
	}

	@Test
	public void gpsActionsWaitForFix() throws Exception {
		start(ZONE7, P1);
		// Before any fix, each of the three GPS actions shows message gps_8 under its own title.
		activity.actionGPSNewPoint(null);
		assertNoFixMessage(R.string.gps_9);
		activity.actionGPSSort(null);
		assertNoFixMessage(R.string.gps_20);
		activity.actionGPSStekout(null);
		assertNoFixMessage(R.string.gps_7);

		// At this fix the form is prefilled with the zone 7 coordinates rounded to whole metres,
		// 5788456 and 7500834.
		fix(52.2297, 21.0122, 150);
		activity.actionGPSNewPoint(null);
		assertEquals("5788456", field(R.id.xPoint));
		assertEquals("7500834", field(R.id.yPoint));
		assertEquals("150", field(R.id.hPoint));
		fill(R.id.iDPoint, "G1");
		ok();
		assertEquals(P1 + "G1 5788456 7500834 150\n", points());

		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Destroying the screen must remove every location listener it registered.
		screen.destroy();
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void geoidCopyFailureLeavesScreenRunning() throws Exception {
		// database_preference points at a folder that does not exist, so copying the geoid model
		// cannot succeed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("database_preference", root + "/brak/").commit();
		Throwable[] failure = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread, the geoid loader included, are captured instead of
		// being printed. The previous handler is restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		try {
			start(ZONE7, P1);
			fix(52.2297, 21.0122, 150);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(failure[0]);
		// With no model the height stays the raw altitude, 150.
		assertEquals(150, activity.getGeoidHeight(), 0);
	}

	@Test
	public void pointsOnMap() throws Exception {
		start(ZONE7, P1);
		activity.actionNavigatePoint(null);
		GoogleMap map = map();
		assertEquals(1, map.markers.size());
		LatLng place = map.markers.get(0).getPosition();
		assertWarsaw("", place.latitude + "," + place.longitude);

		// After this action one marker remains, placed exactly at the camera target.
		activity.actiongetMarkerBL(null);
		assertEquals(1, map.markers.size());
		assertEquals(map.getCameraPosition().target.latitude,
				map.markers.get(0).getPosition().latitude, 0);
		assertEquals(map.getCameraPosition().target.longitude,
				map.markers.get(0).getPosition().longitude, 0);

		// Dragging P1 to 52.2298 rewrites it with three decimals and height 0. The 0.0001 degree
		// step north moves x from 5788456.487 to 5788467.613, about 11.1 m.
		activity.onMarkerDragEnd(map.addMarker(new MarkerOptions()
				.position(new LatLng(52.2298, 21.0122))));
		assertEquals("P1 5788467.613 7500833.511 0\n", points());
		assertEquals("Współrzędne punktu P1 zostały zmienione.", ShadowToast.getTextOfLatestToast());

		// A long click opens the new-point form prefilled from the clicked place, and the
		// confirmed point is appended.
		activity.onMapLongClick(new LatLng(52.2297, 21.0122));
		assertEquals("5788456", field(R.id.xPoint));
		assertEquals("7500834", field(R.id.yPoint));
		fill(R.id.iDPoint, "N1");
		ok();
		assertEquals("P1 5788467.613 7500833.511 0\nN1 5788456 7500834 0\n", points());

		// After switching to PUWG 1992 while the file holds zone 7 values, navigating gives toast
		// gps_3 instead of markers.
		choose("PUWG 1992");
		activity.actionNavigatePoint(null);
		assertEquals(activity.getString(R.string.gps_3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outsideApps() throws Exception {
		start(ZONE7, P1);
		// The navigation URI and the Street View URI both carry the selected point as "lat,lon".
		activity.actionGPSStekoutNavi(null);
		assertWarsaw("google.navigation:q=",
				shadowOf(activity).getNextStartedActivity().getData().toString());
		activity.actionNavigateStreetView(null);
		Intent streetView = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", streetView.getPackage());
		assertWarsaw("google.streetview:cbll=", streetView.getData().toString());

		activity.actionExportKMLFile(null);
		File kml = new File(dir, "pkt.txt.kml");
		String text = new String(Files.readAllBytes(kml.toPath()));
		// A single Placemark splits the text into two parts; the description holds B= and L=.
		assertEquals(2, text.split("<Placemark>").length);
		assertTrue(text, text.matches("(?s).*B= 52\\.229.*L= 21\\.012.*"));
		String lonLat = text.replaceAll("(?s).*<coordinates>(.*)</coordinates>.*", "$1").trim();
		String[] ll = lonLat.split(",");
		// KML coordinates are in lon,lat order, so they are swapped before the check.
		assertWarsaw("", ll[1] + "," + ll[0]);
		Intent earth = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.earth", earth.getComponent().getPackageName());
		assertEquals(Uri.fromFile(kml), earth.getData());

		// Android refuses an activity that is not installed: Google Earth is absent here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.actionExportKMLFile(null);
		assertEquals(activity.getString(R.string.gps_4), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stakeOutFollowsFixAndCompass() throws Exception {
		// S1 is 50 m past the fix point on both axes: 5788506 - 5788456 and 7500884 - 7500834.
		// That makes sqrt(50² + 50²) = 70.7, shown as "71 m".
		start(ZONE7, "S1 5788506 7500884 0\nS2 5788000 7500000 0\n");
		fix(52.2297, 21.0122, 150);
		activity.actionGPSStekout(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.glSurfaceViewID).getVisibility());
		assertEquals(activity.getString(R.string.gps_1) + " 71 m",
				text(R.id.textDistanceToDestination));
		assertEquals(-344.44, arrowAngle(30), 0.05);

		// The step north raises the fix's x to about 5788467.6, leaving offsets of about 38.4 and
		// 50.5, and sqrt(38.4² + 50.5²) ≈ 63.4 m.
		fix(52.2298, 21.0122, 150);
		assertEquals(activity.getString(R.string.gps_1) + " 63 m",
				text(R.id.textDistanceToDestination));
		assertEquals(-337.25, arrowAngle(30), 0.05);
		assertEquals(-367.25, arrowAngle(60), 0.05);
	}

	@Test
	public void sortByDistance() throws Exception {
		// From the fix at x 5788456, NEAR is 4 m away, MID 100 m and FAR 1000 m, and all share the
		// same y.
		start(ZONE7, "FAR 5789456 7500834 0\nNEAR 5788460 7500834 0\nMID 5788556 7500834 0\n");
		fix(52.2297, 21.0122, 150);
		activity.actionGPSSort(null);
		ShadowLooper.idleMainLooper();
		Spinner list = spinner(R.id.spinnerListPoint);
		assertEquals(3, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("NEAR:"));
		assertTrue(list.getItemAtPosition(1).toString().startsWith("MID:"));
		assertTrue(list.getItemAtPosition(2).toString().startsWith("FAR:"));
		// The drag and the delete both act on NEAR, first after the sort. The file keeps its own
		// order (FAR, MID), not the sorted order.
		activity.onMarkerDragEnd(map().addMarker(new MarkerOptions()
				.position(new LatLng(52.2298, 21.0122))));
		assertEquals("Współrzędne punktu NEAR zostały zmienione.",
				ShadowToast.getTextOfLatestToast());
		activity.actionDeletePoint(null);
		ok();
		assertEquals("FAR 5789456 7500834 0\nMID 5788556 7500834 0\n", points());
	}

	@Test
	public void livePositionInEverySystem() throws Exception {
		start(ZONE7, null);
		fix(52.2297, 21.0122, 150);
		// The same fix is re-fed after each choose() so the label is recomputed in the new system.
		assertShown(5788456.487, 7500833.512);
		choose("PUWG 1992");
		fix(52.2297, 21.0122, 150);
		assertShown(486757.209, 637382.204);
		choose("PUWG 1965 strefa 1");
		fix(52.2297, 21.0122, 150);
		// cs2cs EPSG:4979 EPSG:3120 at the height H the screen passes (about 119 m)
		assertShown(5645544.037, 4632263.908);
		choose("UTM");
		fix(52.2297, 21.0122, 150);
		assertShown(5786586.671, 500833.243);

		// the model loads for the place of a fix and again once 20 m from there, walked in
		// steps under 20 m; on its nodes N is the node's own value
		fix(52.0003, 21.0, 100);
		// Each step is 0.00015 degrees of latitude, about 16.7 m: under 20 m alone, but about 33 m
		// together.
		fix(52.00015, 21.0, 100);
		fix(52.0, 21.0, 100);
		assertTrue(new File(root, "modelgeoidy.db").exists());
		// This fix at a model node reads N = 32.028 m from the loaded model, so H = 100 - 32.028,
		// shown rounded as 68.
		fix(52.0, 21.0, 100);
		assertEquals(100 - 32.028, activity.getGeoidHeight(), 1e-6);
		assertEquals(" H=68 m", text(R.id.textCurrentPositionH));
		// The first fix at the new place is far from the last load; the check follows the second
		// fix there, which reads N = 40.571.
		fix(50.25, 19.5, 100);
		fix(50.25, 19.5, 100);
		assertEquals(100 - 40.571, activity.getGeoidHeight(), 1e-6);
	}

	@Test
	public void geoidScreen() throws Exception {
		// The separate geoid calculator gives the same N values at the two nodes used above.
		Geoid2011 geoid = Robolectric.buildActivity(Geoid2011.class).setup().get();
		EditText lat = (EditText) geoid.findViewById(R.id.editLatitude);
		EditText lon = (EditText) geoid.findViewById(R.id.editLongitude);
		TextView undulation = (TextView) geoid.findViewById(R.id.textUndulation);
		lat.setText("52.0");
		lon.setText("21.0");
		geoid.actionGeoid(null);
		assertEquals("N = 32.028 m", undulation.getText().toString());
		lat.setText("50.25");
		lon.setText("19.5");
		geoid.actionGeoid(null);
		assertEquals("N = 40.571 m", undulation.getText().toString());
		// With the latitude empty nothing is computed and a toast asks for both coordinates.
		lat.setText("");
		geoid.actionGeoid(null);
		assertEquals("Podaj szerokość i długość geograficzną", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void coordinateSystemFromSettings() throws Exception {
		SetPreferenceActivity settings = Robolectric.buildActivity(SetPreferenceActivity.class)
				.setup().get();
		((ListPreference) settings.findPreference("activity_coordinate")).setValue("PUWG 1992");
		start(null, null);
		assertEquals("PUWG 1992", activity.getCoordinateSystem());
		assertEquals("PUWG 1992", spinner(R.id.spinnerListCoordinatesSystems).getSelectedItem());
	}
}
