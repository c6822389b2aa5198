/*
 * Runs the survey screen. GPS location updates are converted into the active grid system (PUWG
 * 2000 zones, PUWG 1992, PUWG 1965 zones or UTM), and a height above the geoid is derived by
 * interpolating undulations from nodes read out of an SQLite model copied from assets. Points live
 * in plain text files inside the folder passed by the launching intent, one "name x y h" line
 * each. Every change re-reads the file, edits the list, rewrites it through savePoints and
 * refreshes the point spinner through loadPoints. The chosen file, the selected point and its file
 * index, the active system and the latest easting and northing are shared fields. They are read by
 * the dialogs, the map handlers, the navigation intents and the KML export, while the orientation
 * sensor and the bearing to the selected point drive the angle of the GL view.
 */
package eu.belnelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import eu.belnelio.data.GeoGpsDatabase;
import eu.belnelio.geodesy.conversion.CoordinateConverter;
import eu.belnelio.geodesy.conversion.GeodeticCalculator;
import eu.belnelio.geoid.GeoidNode;
import eu.belnelio.model.GeoPoint;
import eu.belnelio.navi.opengl.MyGLSurfaceView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * onCreate registers this one instance for the orientation sensor, map clicks, long presses,
 * marker drags and map readiness, so all those callbacks share the fields below.
 */
public class GPSActivity extends Activity implements SensorEventListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

	/**
	 * Kept so onDestroy can unregister this activity from the same manager it registered with.
	 */
	private SensorManager sensorManager;
	private LocationListener locationListenerGPS;
	/**
	 * Point chosen in the point spinner, null until a pick is made. Distance, bearing, edit,
	 * delete, the map marker and the navigation actions all read it.
	 */
	private GeoPoint selectedPoint;
	/**
	 * Grid position, from wgs84ToPuwg1992, where the geoid nodes were last requested. It starts at
	 * (0, 0), so the first reading that converts to more than 20 m from there starts the first
	 * model load.
	 */
	private GeoPoint geoidSamplePoint;
	private Bundle launchExtras;
	/**
	 * Shared by the three point-spinner listeners and read by edit, delete and marker drag, which
	 * write at this index in the list freshly read from the file. It therefore ends each spinner
	 * callback as a file-order index.
	 */
	private int selectedPointIndex;
	/**
	 * Bare file name inside directory, joined with "/" wherever a path is built. It is null until
	 * the file spinner picks one and again after a delete, and most actions treat null as the cue
	 * to open a new-file or new-point dialog.
	 */
	private String selectedFileName;
	private SharedPreferences preferences;
	private View mapView;
	private GoogleMap googleMap;
	private com.google.android.gms.maps.model.Marker marker;
	private com.google.android.gms.maps.model.Marker pointMarker;
	private CameraPosition cameraPosition;
	private MapFragment mapFragment;
	private MyGLSurfaceView glView;
	private TextView textPosition;
	private TextView textHeight;
	private TextView textCoordinates;
	private TextView textDistance;
	/**
	 * Last arrow angle given to the GL view; it is sent again when a sensor event of another type
	 * arrives.
	 */
	private float heading;
	/**
	 * Last interpolated undulation. When interpolation throws, the previous value is reused, and
	 * it is 0 before the first success.
	 */
	private double geoidUndulation;
	boolean markerDragging;
	/**
	 * Result of the last PUWG conversion, read as index 0 easting and index 1 northing.
	 */
	double[] convertedCoords;
	/**
	 * Replaced as a whole by the loader thread and sorted in place by setGeoidHeight on each
	 * location update. It is empty until the first load finishes.
	 */
	private ArrayList<GeoidNode> geoidNodes = new ArrayList<GeoidNode>();
	private GeoPoint navigationPoint;
	private CoordinateConverter converter;
	/**
	 * Whole metres, used for display and for prefilled dialog fields; for example, 123.6 becomes
	 * "124".
	 */
	private NumberFormat coordFormat = new DecimalFormat("#0");
	/**
	 * Up to three decimals with a dot whatever the device locale, so readPoints can parse the file
	 * back with Double.parseDouble. For example, 5512345.6789 is written as 5512345.679 and 0 as
	 * 0.
	 */
	private NumberFormat fileFormat = new DecimalFormat("#0.###", new DecimalFormatSymbols(Locale.US));
	private double latitude;
	private double longitude;
	private double geoidHeight;
	private double accuracy;
	/**
	 * Active system, held as the exact spinner text. convertCoordinates and the PUWG 2000
	 * back-conversions compare against these literal strings.
	 */
	private String coordinateSystem;
	/**
	 * Zero until the first conversion. The GPS-point, sort and stake-out actions read a zero
	 * easting as having no position yet.
	 */
	private double easting;
	private double northing;
	private String directory = "";
	/**
	 * Azimuth from the current position to the selected point. It is 0 when no point is selected,
	 * and onSensorChanged then holds the arrow at 0.
	 */
	private float bearing = 0.0f;
	/**
	 * Grid distance to the selected point, shown in m or km; it is 0 when no point is selected.
	 */
	private double distanceToDestination = 0;
	/**
	 * Read from the database preference in onCreate and joined to the file name with no separator,
	 * so the stored value must end with one.
	 */
	private static String databaseDirectory = "";
	private static String geoidDatabaseName = "modelgeoidy.db";

	private void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Writes easting and northing for the active system. Each branch compares the system string
	 * exactly, and a string matching no branch leaves the previous easting and northing in place.
	 * Only the PUWG 1965 conversions use height: map positions pass 0 and GPS readings pass the
	 * geoid height.
	 */
	private void convertCoordinates(double lat, double lon, double height) {
		// The four PUWG 2000 zone strings choose the third argument 15, 18, 21 or 24. The same
		// mapping is repeated in the back-conversions further down.
		if (getCoordinateSystem().equals("PUWG 2000 strefa 5")) {
			convertedCoords = converter.wgs84ToPuwg2000(lat, lon, 15);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 2000 strefa 6")) {
			convertedCoords = converter.wgs84ToPuwg2000(lat, lon, 18);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 2000 strefa 7")) {
			convertedCoords = converter.wgs84ToPuwg2000(lat, lon, 21);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 2000 strefa 8")) {
			convertedCoords = converter.wgs84ToPuwg2000(lat, lon, 24);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 1992")) {
			convertedCoords = converter.wgs84ToPuwg1992(lat, lon);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 1965 strefa 1")) {
			convertedCoords = converter.wgs84ToPuwg1965(lat, lon, height, 1);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 1965 strefa 2")) {
			convertedCoords = converter.wgs84ToPuwg1965(lat, lon, height, 2);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 1965 strefa 3")) {
			convertedCoords = converter.wgs84ToPuwg1965(lat, lon, height, 3);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 1965 strefa 4")) {
			convertedCoords = converter.wgs84ToPuwg1965(lat, lon, height, 4);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		if (getCoordinateSystem().equals("PUWG 1965 strefa 5")) {
			convertedCoords = converter.wgs84ToPuwg1965(lat, lon, height, 5);
			setEasting(convertedCoords[0]);
			setNorthing(convertedCoords[1]);
		}
		// Matched with contains and then renamed to plain "UTM", which still contains the text, so
		// later calls keep taking this branch. The converter returns the two values as strings,
		// which are parsed here.
		if (getCoordinateSystem().contains("UTM")) {
			String[] coords = converter.wgs84ToUtm(lat, lon);
			setEasting(Double.parseDouble(coords[0]));
			setNorthing(Double.parseDouble(coords[1]));
			setCoordinateSystem("UTM");
		}

	}

	private void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Creates the database helper on the calling thread and runs the copy and the query on a new
	 * thread, so the location callback does not wait for them. Latitude and longitude are read
	 * when the thread runs, not when it is started.
	 */
	public void loadGeoidModelAsync() {
		final GeoGpsDatabase database = new GeoGpsDatabase(this,
				databaseDirectory + geoidDatabaseName);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The copy has to come first so the query opens an existing file. A copy
					// failure is swallowed, and the query is still tried.
					copyDatabaseIfMissing();
				} catch (Exception e) {
				}
				try {
					// Nodes are fetched for the current latitude and longitude and replace the list,
					// since their distances are measured from this place.
					geoidNodes = database.getGeoidNodes(getLatitude(),
							getLongitude());
				} catch (Exception e2) {

				}
			}
		}).start();
	}

	/**
	 * Replaces every marker on the map with one draggable marker for p1, shows its file
	 * coordinates rounded to metres and flies the camera to it. Does nothing while googleMap is
	 * null.
	 */
	private void showPointOnMap(GeoPoint p1) {
		if (googleMap != null) {
			LatLng latLng;
			String tytul;
			String tresc;
			latLng = new LatLng(p1.getLatitude(), p1.getLongitude());
			tytul = "Punkt: " + p1.getName();
			tresc = "X=" + coordFormat.format(p1.getX()) + " m, Y="
					+ coordFormat.format(p1.getY()) + " m, H="
					+ coordFormat.format(p1.getH()) + " m";
			// Clearing first leaves a single marker on the map; dropping it after a drag is
			// handled by onMarkerDragEnd.
			googleMap.clear();
			pointMarker = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon)).title(tytul)
					.snippet(tresc).draggable(true).position(latLng));
			// Zoom 19, bearing 90 and tilt 30 are fixed values, and animateCamera moves to them
			// gradually.
			cameraPosition = new CameraPosition.Builder().target(latLng)
					.zoom(19).bearing(90).tilt(30).build();
			googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			pointMarker.showInfoWindow();
		}
	}

	/**
	 * Interpolates the undulation at the current place from the four nearest nodes and subtracts
	 * it from the GPS altitude h. Example: distances 1, 2, 4, 4 with undulations 30, 32, 34, 34
	 * give weights 1, 0.5, 0.25, 0.25, which sum to 2. Then (30 + 16 + 8.5 + 8.5) / 2 = 31.5, so h
	 * = 150 gives a height of 118.5.
	 */
	private void setGeoidHeight(double h) {
		try {
			// Sorts the shared list in place by the distance each node carries, nearest first.
			Collections.sort(geoidNodes, new Comparator<GeoidNode>() {
				@Override
				public int compare(GeoidNode g1, GeoidNode g2) {
					return Double.compare(g1.distance, g2.distance);
				}
			});
			// średnia ważona odwrotnością odległości czterech najbliższych węzłów
			geoidUndulation = geoidNodes.get(0).getUndulation()
					+ (geoidNodes.get(0).distance / geoidNodes.get(1).distance)
					* geoidNodes.get(1).getUndulation()
					+ (geoidNodes.get(0).distance / geoidNodes.get(2).distance)
					* geoidNodes.get(2).getUndulation()
					+ (geoidNodes.get(0).distance / geoidNodes.get(3).distance)
					* geoidNodes.get(3).getUndulation();
			// Dividing by the weight sum 1 + d0/d1 + d0/d2 + d0/d3 turns the sum into an average.
			// Each weight is d0 over that node's distance, which makes it proportional to the
			// inverse distance.
			geoidUndulation = geoidUndulation
					/ (1 + (geoidNodes.get(0).distance / geoidNodes.get(1).distance)
							+ (geoidNodes.get(0).distance / geoidNodes.get(2).distance) + (geoidNodes
								.get(0).distance / geoidNodes.get(3).distance));
			geoidHeight = h - geoidUndulation;
		} catch (Exception e) {
			// With fewer than four nodes, get throws, and the height falls back on the last
			// undulation computed.
			geoidHeight = h - geoidUndulation;
		}
	}

	public double getGeoidHeight() {
		return geoidHeight;
	}

	private void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public double getAccuracy() {
		return accuracy;
	}

	/**
	 * Reloads the current file, keeps the points whose name contains the text and shows them in
	 * the point spinner in file order. The match is case-sensitive, and empty text keeps every
	 * point.
	 */
	private void searchPoints(String name) {
		final ArrayList<GeoPoint> filtPunkty = new ArrayList<GeoPoint>();
		String path = directory + "/" + selectedFileName;
		final ArrayList<GeoPoint> punkty = readPoints(path);
		final ArrayList<String> listWyszukane = new ArrayList<String>();
		if (path != null) {
			for (GeoPoint p : punkty) {
				if (p.getName().contains(name)) {
					filtPunkty.add(p);
				}
			}
			try {
				for (GeoPoint p : filtPunkty) {
					listWyszukane.add(p.getName() + ": "
							+ p.getX() + ", " + p.getY()
							+ ", " + p.getH());
				}
			} catch (Exception e) {
				Toast.makeText(GPSActivity.this,
						getString(R.string.gps_19),
						Toast.LENGTH_LONG).show();

			}
		}
		try {
			Spinner spinnerList = (Spinner) findViewById(R.id.spinnerListPoint);
			ArrayAdapter<String> pointAdapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_list_item_1,
					listWyszukane);
			pointAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerList.setAdapter(pointAdapter);
			spinnerList
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								AdapterView<?> parent, View view,
								int pos, long id) {
							Object item = parent
									.getItemAtPosition(pos);
							if (item != null) {
								selectedPointIndex = parent
										.getSelectedItemPosition();
								// The spinner position indexes into the filtered list; edit,
								// delete and a marker drag take the point's index in the file.
								setSelectedPoint(filtPunkty
										.get(selectedPointIndex));
								// indexOf compares with equals. The object taken from filtPunkty
								// came from punkty itself, so it is found; if several entries
								// compare equal, the first one is returned.
								selectedPointIndex = punkty.indexOf(getSelectedPoint());
							}
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parentView) {
						}
					});

		} catch (Exception e) {
			Toast.makeText(GPSActivity.this,
					getString(R.string.gps_19),
					Toast.LENGTH_LONG).show();

		}

	}

	private void setCoordinateSystem(String coordinate) {

		coordinateSystem = coordinate;
	}

	public String getCoordinateSystem() {
		return coordinateSystem;
	}

	private void setEasting(double val) {

		easting = val;

	}

	private void setNorthing(double val) {

		northing = val;
	}

	public double getEasting() {

		return easting;

	}

	public double getNorthing() {

		return northing;
	}

	/**
	 * Editing layout: the map is shown and the GL view hidden. The position row, the button list,
	 * the file list and the touch button are hidden, while the file row and the back-to-points
	 * button are shown.
	 */
	private void showFileView() {
		mapView.setVisibility(View.VISIBLE);
		glView.setVisibility(View.GONE);

		LinearLayout linearLayoutPosition = (LinearLayout) findViewById(R.id.linearLyoutPos);
		linearLayoutPosition.setVisibility(View.GONE);
		LinearLayout linearLayoutFile = (LinearLayout) findViewById(R.id.linearLyoutFile);
		linearLayoutFile.setVisibility(View.VISIBLE);
		LinearLayout listButtonGPS = (LinearLayout) findViewById(R.id.listButtonStekout);
		listButtonGPS.setVisibility(View.GONE);
		LinearLayout listFileView = (LinearLayout) findViewById(R.id.linearLayoutFiles);
		listFileView.setVisibility(View.GONE);

		Button btnTouch = (Button) findViewById(R.id.buttonTouch);
		btnTouch.setVisibility(View.GONE);
		Button btnBackPoint = (Button) findViewById(R.id.buttonBackPoint);
		btnBackPoint.setVisibility(View.VISIBLE);

	}

	/**
	 * Map layout with the distance line. The current-coordinates line, the position row and the
	 * file row are hidden, and the stake-out and back buttons are shown.
	 */
	private void showNavigateView() {
		mapView.setVisibility(View.VISIBLE);
		glView.setVisibility(View.GONE);
		TextView textDistanceView = (TextView) findViewById(R.id.textDistanceToDestination);
		textDistanceView.setVisibility(View.VISIBLE);
		TextView textInfoDistanceView = (TextView) findViewById(R.id.textInfoDistanceToDestination);
		textInfoDistanceView.setVisibility(View.VISIBLE);
		TextView textInfoCurrentCorView = (TextView) findViewById(R.id.textInfoCurrentCor);
		textInfoCurrentCorView.setVisibility(View.GONE);
		TextView textCurrentCoor = (TextView) findViewById(R.id.textCurrentCor);
		textCurrentCoor.setVisibility(View.GONE);
		LinearLayout linearLayoutPosition = (LinearLayout) findViewById(R.id.linearLyoutPos);
		linearLayoutPosition.setVisibility(View.GONE);
		LinearLayout linearLayoutFile = (LinearLayout) findViewById(R.id.linearLyoutFile);
		linearLayoutFile.setVisibility(View.GONE);
		Button btnStekout = (Button) findViewById(R.id.buttonStekout);
		btnStekout.setVisibility(View.VISIBLE);
		Button btnBack = (Button) findViewById(R.id.buttonBack);
		btnBack.setVisibility(View.VISIBLE);
	}

	/**
	 * Start layout, showing neither the map nor the GL view. It sets every widget that
	 * showFileView, showNavigateView and showStreetView touch, while each of those sets only some
	 * and leaves the rest as before. Coming back here therefore resets the whole screen.
	 */
	private void showMainView() {
		mapView.setVisibility(View.GONE);
		glView.setVisibility(View.GONE);
		TextView textDistanceView = (TextView) findViewById(R.id.textDistanceToDestination);
		textDistanceView.setVisibility(View.GONE);
		TextView textInfoDistanceView = (TextView) findViewById(R.id.textInfoDistanceToDestination);
		textInfoDistanceView.setVisibility(View.GONE);
		TextView textInfoCurrentCorView = (TextView) findViewById(R.id.textInfoCurrentCor);
		textInfoCurrentCorView.setVisibility(View.VISIBLE);
		TextView textCurrentCoor = (TextView) findViewById(R.id.textCurrentCor);
		textCurrentCoor.setVisibility(View.VISIBLE);
		LinearLayout linearLayoutPosition = (LinearLayout) findViewById(R.id.linearLyoutPos);
		linearLayoutPosition.setVisibility(View.VISIBLE);
		LinearLayout linearLayoutFile = (LinearLayout) findViewById(R.id.linearLyoutFile);
		linearLayoutFile.setVisibility(View.VISIBLE);
		Button btnStekout = (Button) findViewById(R.id.buttonStekout);
		btnStekout.setVisibility(View.VISIBLE);
		Button btnBack = (Button) findViewById(R.id.buttonBack);
		btnBack.setVisibility(View.GONE);
		Button btnBackPoint = (Button) findViewById(R.id.buttonBackPoint);
		btnBackPoint.setVisibility(View.GONE);
		LinearLayout listButtonGPS = (LinearLayout) findViewById(R.id.listButtonStekout);
		listButtonGPS.setVisibility(View.VISIBLE);
		LinearLayout listFileView = (LinearLayout) findViewById(R.id.linearLayoutFiles);
		listFileView.setVisibility(View.VISIBLE);
		Button btnTouch = (Button) findViewById(R.id.buttonTouch);
		btnTouch.setVisibility(View.VISIBLE);
	}

	/**
	 * Same as the navigate layout, except that the GL view replaces the map and the stake-out
	 * button is hidden.
	 */
	private void showStreetView() {
		mapView.setVisibility(View.GONE);
		glView.setVisibility(View.VISIBLE);
		TextView textDistanceView = (TextView) findViewById(R.id.textDistanceToDestination);
		textDistanceView.setVisibility(View.VISIBLE);
		TextView textInfoDistanceView = (TextView) findViewById(R.id.textInfoDistanceToDestination);
		textInfoDistanceView.setVisibility(View.VISIBLE);
		TextView textInfoCurrentCorView = (TextView) findViewById(R.id.textInfoCurrentCor);
		textInfoCurrentCorView.setVisibility(View.GONE);
		TextView textCurrentCoor = (TextView) findViewById(R.id.textCurrentCor);
		textCurrentCoor.setVisibility(View.GONE);
		LinearLayout linearLayoutPosition = (LinearLayout) findViewById(R.id.linearLyoutPos);
		linearLayoutPosition.setVisibility(View.GONE);
		LinearLayout linearLayoutFile = (LinearLayout) findViewById(R.id.linearLyoutFile);
		linearLayoutFile.setVisibility(View.GONE);
		Button btnStekout = (Button) findViewById(R.id.buttonStekout);
		btnStekout.setVisibility(View.GONE);
		Button btnBack = (Button) findViewById(R.id.buttonBack);
		btnBack.setVisibility(View.VISIBLE);
	}

	private void copyDatabaseIfMissing() {
		// kopiuje bazę danych z folderu assets, jeśli jeszcze jej nie ma
		if (!databaseExists()) {
			try {
				// kopiuj bazę danych z folderu katalogu "asset"
				copyDatabaseFromAssets();
			} catch (IOException e) {
				// A copy failure is rethrown unchecked, for the loader thread's catch.
				throw new RuntimeException("Error copying database");
			}
		}
	}

	// sprawdza, czy już istnieje
	private boolean databaseExists() {
		// Existence is tested by opening the file read-only. Any SQLiteException, including one
		// for a file that is not a database, counts as absent.
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(
					databaseDirectory + geoidDatabaseName, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if (checkDB != null) {
			checkDB.close();
		}
		// rerurn true jeśli baza danych istnieje.
		return checkDB != null;
	}

	/**
	 * Writes to the same path that databaseExists opens, so both depend on databaseDirectory
	 * ending with a separator.
	 */
	private void copyDatabaseFromAssets() throws IOException {
		// Ścieżka do utworzonej bazy danych
		String outFileName = databaseDirectory + geoidDatabaseName;
		// utwórz plik bazy danych jako strumień OutputStream
		// i wypełnij go danymi z assets.
		CopyActivity.copyFile(getAssets().open(geoidDatabaseName), new File(outFileName));
	}

	// powrót do widoku głównego
	public void actionBack(View view) {
		showMainView();
	}

	/**
	 * Lists the names in directory that match the regex filter as a whole, or every name when
	 * filter is null. A sortOrder of 0 keeps the dir.list order, a positive one sorts A to Z
	 * ignoring case and a negative one Z to A. Returns null rather than an empty list when the
	 * folder does not exist, is empty, has no match, or any exception occurs.
	 */
	public ArrayList<String> listFiles(String directory, String filter,
			int sortOrder) {
		ArrayList<String> listFile = null;
		String[] foundFiles = null;
		try {
			ArrayList<String> list = new ArrayList<>();
			File dir = new File(directory);
			if (dir.exists() && dir.isDirectory()) {
				foundFiles = dir.list();
				if (foundFiles.length != 0) {
					for (int i = 0; i < foundFiles.length; i++) {
						// matches needs the whole name to fit. "(.*)txt" accepts "a.txt" and also
						// "atxt", but not "a.txt.kml".
						if (filter != null && !foundFiles[i].matches(filter))
							continue;
						list.add(foundFiles[i]);
					}
					if (list.size() != 0) {
						if (sortOrder != 0) {
							Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
							if (sortOrder < 0) {
								Collections.reverse(list);
							}
						}
						listFile = list;
					}
				}
			}
		} catch (Exception e) {
		}
		return listFile;

	}

	// Spinner wyboru układu współrzędnych z settings
	public void setupCoordinateSpinner() {
		try {
			// Fills the system spinner from the resource array and preselects the stored
			// preference, which defaults to "PUWG 2000 strefa 7".
			Spinner spinnerCoordinate = (Spinner) findViewById(R.id.spinnerListCoordinatesSystems);
			ArrayAdapter<CharSequence> coordinateAdapter = ArrayAdapter
					.createFromResource(this,
							R.array.entryvalues_list_preference_coordinate,
							android.R.layout.simple_spinner_item);

			coordinateAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCoordinate.setAdapter(coordinateAdapter);
			// Wyświetla aktualny uklad zapisany w settings
			spinnerCoordinate.setSelection(coordinateAdapter.getPosition(preferences.getString(
					"activity_coordinate", "PUWG 2000 strefa 7")));
			spinnerCoordinate
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							Object item = parent.getItemAtPosition(pos);
							if (item != null) {
								// Picking an entry changes only the in-memory system used by the
								// next conversion; the preference is not written here.
								setCoordinateSystem(item.toString());
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}

					});

		} catch (Exception e) {
			Toast.makeText(GPSActivity.this, "Error 1", Toast.LENGTH_LONG)
					.show();

		}
	}

	public void setSelectedPoint(GeoPoint selectedPoint) {
		this.selectedPoint = selectedPoint;
	}

	public GeoPoint getSelectedPoint() {
		return selectedPoint;
	}

	// Wczytywanie punktów drugim spinnerem
	public void loadPoints(String path) {
		// Reads the file at path and lists its points in file order, or an empty list when path is
		// null. Here the spinner position maps straight to a file index; the searched and sorted
		// lists have to translate theirs back.
		Spinner spinnerList = null;
		final ArrayList<GeoPoint> punkty;
		final ArrayList<String> listView = new ArrayList<String>();
		if (path != null) {
			punkty = readPoints(path);
			try {
				for (GeoPoint p : punkty) {
					listView.add(p.getName()
							+ ": " + p.getX() + ", "
							+ p.getY() + ", " + p.getH());
				}
			} catch (Exception e) {
				Toast.makeText(GPSActivity.this,
						getString(R.string.gps_19),
						Toast.LENGTH_LONG).show();

			}
		} else {
			punkty = null;
		}
		try {
			spinnerList = (Spinner) findViewById(R.id.spinnerListPoint);
			ArrayAdapter<String> pointAdapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_list_item_1,
					listView);
			pointAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerList.setAdapter(pointAdapter);

			spinnerList
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								AdapterView<?> parent, View view,
								int pos, long id) {
							Object item = parent
									.getItemAtPosition(pos);
							if (item != null) {
								selectedPointIndex = parent
										.getSelectedItemPosition();
								// With this adapter the spinner position equals the file index, so
								// no translation is needed.
								setSelectedPoint(punkty.get(selectedPointIndex));

							}

						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
						}
					});

		} catch (Exception e) {
			Toast.makeText(GPSActivity.this,
					getString(R.string.gps_19),
					Toast.LENGTH_LONG).show();

		}
	}

	// Zapisz punkt do pliku tekstowego
	public void savePoints(ArrayList<GeoPoint> punkty, String file) {
		// Rebuilds the whole file from the list, one "name x y h" line per point, and overwrites
		// it; an empty list leaves an empty file. Names are trimmed, and latitude and longitude
		// are not written.
		String saveString = "";
		try {
			try {
				for (GeoPoint p : punkty) {
					// Both branches write the same line. Every value goes through fileFormat
					// ("#0.###" with a dot), so coordinates and heights keep their millimetres.
					if (p.getH() != 0) {
						saveString += p.getName().trim() + " "
								+ fileFormat.format(p.getX())
								+ " " + fileFormat.format(p.getY())
								+ " " + fileFormat.format(p.getH())
								+ "\n";
					} else {
						p.setH(0);
						saveString += p.getName().trim() + " "
								+ fileFormat.format(p.getX())
								+ " " + fileFormat.format(p.getY())
								+ " " + fileFormat.format(p.getH())
								+ "\n";
					}
				}
			} catch (Exception e) {

			}
			// FileWriter without append truncates the file before writing, so the file ends up
			// holding exactly the built text.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(saveString);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Dodanie nowego punktu do nowego jak i istniejącego pliku
	public void actionAddNewPoint(View view) {
		// With a file chosen, opens a dialog that appends a typed point. With none, opens a dialog
		// that creates an empty .txt file and loads it.
		if (selectedFileName != null) {
			final String pathFile = directory + "/" + selectedFileName;
			final ArrayList<GeoPoint> punkty = readPoints(pathFile);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();

			alert.setTitle(getString(R.string.gps_11));

			View dialogView = inflater.inflate(R.layout.dialog_new_point, null);

			alert.setView(dialogView);

			final EditText idPoint = (EditText) dialogView
					.findViewById(R.id.iDPoint);
			final EditText xPoint = (EditText) dialogView
					.findViewById(R.id.xPoint);
			final EditText yPoint = (EditText) dialogView
					.findViewById(R.id.yPoint);

			final EditText hPoint = (EditText) dialogView
					.findViewById(R.id.hPoint);

			alert.setPositiveButton(getString(R.string.gps_save),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							try {
								GeoPoint p = new GeoPoint();
								// Spaces become underscores because readPoints splits lines on
								// spaces. "A 12" would otherwise read back as the name "A" with x
								// "12".
								p.setName(idPoint.getText().toString()
										.replace(" ", "_"));
								p.setX(Double.parseDouble(xPoint.getText()
										.toString()));
								p.setY(Double.parseDouble(yPoint.getText()
										.toString()));
								// An empty H field is stored as 0. An X, Y or H that does not
								// parse lands in the catch, which shows the error toast and saves
								// nothing.
								if (!hPoint.getText().toString()
										.equals("")) {
									p.setH(Double.parseDouble(hPoint
											.getText().toString()));
								} else {
									p.setH(0);
								}
								punkty.add(p);
								savePoints(punkty, directory + "/"
										+ selectedFileName);
								loadPoints(directory + "/"
										+ selectedFileName);
							} catch (Exception e) {
								Toast.makeText(GPSActivity.this, getString(R.string.gps_68),
										Toast.LENGTH_LONG).show();
							}
						}
					});
			alert.setNegativeButton(getString(R.string.gps_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
						}

					});

			// Wyświetlenie dialogu
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();

			alert.setTitle(getString(R.string.gps_6));

			final View layout = inflater.inflate(R.layout.dialog_new_file, null);

			alert.setView(layout);

			alert.setPositiveButton(getString(R.string.gps_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText fileName = (EditText) layout
									.findViewById(R.id.newFileName);

							BufferedWriter bw;
							try {
								// The name is trimmed and ".txt" appended. FileWriter creates the
								// file, and an existing file of that name is emptied.
								bw = new BufferedWriter(new FileWriter(
										directory + "/"
												+ fileName.getText().toString()
														.trim() + ".txt"));
								bw.close();
								refreshFileList();
								loadPoints(directory + "/"
										+ fileName.getText().toString().trim()
										+ ".txt");
							} catch (Exception e) {
								Log.d("GPSActivity",
										"Błąd w tworzeniu nowego pliku");
							}
						}
					});

			alert.setNegativeButton(getString(R.string.gps_cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.cancel();
						}

					});

			// Wyświetla android dialog
			AlertDialog alertDialog = alert.create();
			alertDialog.show();

		}
	}

	/**
	 * Shows the hints for long press and drag, removes every marker and switches to the editing
	 * layout.
	 */
	public void actionAddTouchPoint(View view) {

		Toast.makeText(GPSActivity.this,
				"Przytrzymaj dłużej palec na mapie, aby dodać punkt o znanych współrzędnych XY.",
				Toast.LENGTH_LONG).show();
		Toast.makeText(
				GPSActivity.this,
				"Przytrzymaj dłużej na markerze i przesuń, aby zmienić współrzędnych XY markera.",
				Toast.LENGTH_LONG).show();
		googleMap.clear();
		showFileView();

	}

	/**
	 * Opens the point dialog prefilled with the selected point, and saving replaces the entry at
	 * selectedPointIndex. With no file, or with no point selected (the call on null is caught), it
	 * falls back to actionAddNewPoint.
	 */
	public void actionEditPoint(View view) {
		if (selectedFileName != null) {
			final String pathFile = directory + "/" + selectedFileName;
			final ArrayList<GeoPoint> points = readPoints(pathFile);

			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				LayoutInflater inflater = getLayoutInflater();

				alert.setTitle(getString(R.string.gps_5));

				View layout = inflater.inflate(R.layout.dialog_new_point, null);

				alert.setView(layout);

				final EditText idPoint = (EditText) layout
						.findViewById(R.id.iDPoint);
				final EditText xPoint = (EditText) layout
						.findViewById(R.id.xPoint);
				final EditText yPoint = (EditText) layout
						.findViewById(R.id.yPoint);
				final EditText hPoint = (EditText) layout
						.findViewById(R.id.hPoint);
				// Prefilled at full precision through string concatenation, e.g. 5512345.6789, not
				// rounded as in the GPS dialog.
				idPoint.setText("" + getSelectedPoint().getName());
				xPoint.setText("" + getSelectedPoint().getX());
				yPoint.setText("" + getSelectedPoint().getY());
				hPoint.setText("" + getSelectedPoint().getH());

				alert.setPositiveButton(getString(R.string.gps_save),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									if (getSelectedPoint().getName() != null) {
										ArrayList<GeoPoint> punkty = readPoints(directory
												+ "/" + selectedFileName);
										GeoPoint p = new GeoPoint();
										p.setName(idPoint.getText().toString()
												.replace(" ", "_"));
										p.setX(Double.parseDouble(xPoint.getText()
												.toString()));
										p.setY(Double.parseDouble(yPoint.getText()
												.toString()));
										// Unlike adding, H is required here. An empty field fails
										// to parse, the toast shows and the file stays unchanged.
										p.setH(Double.parseDouble(hPoint.getText()
												.toString()));
										// selectedPointIndex is the chosen point's index in the
										// file, applied to the list freshly read from it.
										punkty.set(selectedPointIndex, p);
										savePoints(punkty, directory + "/"
												+ selectedFileName);
										loadPoints(directory + "/"
												+ selectedFileName);
									}
								} catch (Exception e) {
									Toast.makeText(GPSActivity.this, getString(R.string.gps_68),
											Toast.LENGTH_LONG).show();
								}

							}
						});

				alert.setNegativeButton(getString(R.string.gps_cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface,
									int i) {
								dialogInterface.cancel();
							}

						});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			} catch (Exception e) {
				actionAddNewPoint(view);
			}
		} else {
			actionAddNewPoint(view);
		}
	}

	/**
	 * Reloads the file into the spinner in file order, dropping any search or sort view.
	 */
	public void actionRestart(View view) {
		loadPoints(directory + "/" + selectedFileName);

	}

	/**
	 * Asks before deleting the selected point, and the message names the point when it has a name.
	 * With no file, or a null selection, it falls back to actionAddNewPoint.
	 */
	public void actionDeletePoint(View view) {
		try {
			if (selectedFileName != null) {
				String msg = getString(R.string.gps_13);
				if (getSelectedPoint().getName() != null) {
					msg = getString(R.string.gps_14) + " "
							+ getSelectedPoint().getName() + " "
							+ getString(R.string.gps_15);
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(getString(R.string.gps_16));

				alert.setMessage(msg);

				alert.setPositiveButton(getString(R.string.gps_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ArrayList<GeoPoint> punkty = readPoints(directory
										+ "/" + selectedFileName);
								// Removes the chosen point's entry from the file-ordered list,
								// then saves and reloads it.
								punkty.remove(selectedPointIndex);
								savePoints(punkty, directory + "/"
										+ selectedFileName);
								loadPoints(directory + "/" + selectedFileName);

							}
						});

				alert.setNegativeButton(getString(R.string.gps_no),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface,
									int i) {
								dialogInterface.cancel();
							}

						});

				// Wyświetlamy dialog
				AlertDialog alertDialog = alert.create();
				alertDialog.show();

			} else {
				actionAddNewPoint(view);
			}
		} catch (Exception e) {
			actionAddNewPoint(view);

		}
	}

	/**
	 * Appends a point at the current GPS position. The dialog is prefilled with easting, northing
	 * and geoid height rounded to whole metres, and the user may edit them before saving.
	 */
	public void actionGPSNewPoint(View view) {
		// A zero easting means no conversion has run yet, so only the info dialog is shown.
		if (getEasting() != 0) {
			if (selectedFileName != null) {
				final String pathFile = directory + "/" + selectedFileName;
				final ArrayList<GeoPoint> punkty = readPoints(pathFile);

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				alert.setTitle(getString(R.string.gps_9));
				View dialogView = inflater.inflate(R.layout.dialog_new_point,
						null);
				alert.setView(dialogView);
				final EditText idPoint = (EditText) dialogView
						.findViewById(R.id.iDPoint);
				final EditText xPoint = (EditText) dialogView
						.findViewById(R.id.xPoint);
				final EditText yPoint = (EditText) dialogView
						.findViewById(R.id.yPoint);

				final EditText hPoint = (EditText) dialogView
						.findViewById(R.id.hPoint);
				xPoint.setText(coordFormat.format(getEasting()));
				yPoint.setText(coordFormat.format(getNorthing()));
				hPoint.setText(coordFormat.format(getGeoidHeight()));
				alert.setPositiveButton(getString(R.string.gps_save),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									GeoPoint p = new GeoPoint();
									p.setName(idPoint.getText().toString()
											.replace(" ", "_"));
									p.setX(Double.parseDouble(xPoint.getText()
											.toString()));
									p.setY(Double.parseDouble(yPoint.getText()
											.toString()));

									p.setH(Double.parseDouble(hPoint.getText()
											.toString()));
									punkty.add(p);
									savePoints(punkty, directory + "/"
											+ selectedFileName);

									loadPoints(directory + "/"
											+ selectedFileName);

								} catch (Exception e) {
									Toast.makeText(GPSActivity.this, getString(R.string.gps_68),
											Toast.LENGTH_LONG).show();
								}
							}
						});
				alert.setNegativeButton(getString(R.string.gps_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}

						});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			} else {
				actionAddNewPoint(view);
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.gps_9));

			alert.setMessage(getString(R.string.gps_8));

			alert.setPositiveButton(getString(R.string.gps_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichB) {
						}
					});

			AlertDialog alertDialog = alert.create();
			alertDialog.show();

		}

	}

	/**
	 * Asks for a name fragment and hands it, trimmed, to searchPoints.
	 */
	public void actionGPSSearch(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.gps_17));

		alert.setMessage(getString(R.string.gps_18));

		final EditText pointName = new EditText(this);
		alert.setView(pointName);

		alert.setPositiveButton(getString(R.string.gps_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichB) {
						String name = pointName.getText().toString().trim();
						searchPoints(name);
					}
				});

		alert.setNegativeButton(getString(R.string.gps_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	public void actionGPSSort(View view) {
		// Lists the file's points by distance from the current easting and northing, nearest
		// first. The distances use the file coordinates, so they compare with the position only
		// when the file is in the active system.
		if (getEasting() != 0) {
			final GeodeticCalculator calcDist = new GeodeticCalculator();
			String path = directory + "/" + selectedFileName;
			final ArrayList<GeoPoint> punkty = readPoints(path);
			final ArrayList<GeoPoint> sortPunkty = new ArrayList<GeoPoint>();
			final ArrayList<String> listSorted = new ArrayList<String>();
			if (path != null) {
				for (GeoPoint p : punkty) {
					double distance = calcDist.distance(
							getEasting(), getNorthing(),
							p.getX(), p.getY());
					p.setDistance(distance);
					sortPunkty.add(p);
					// Re-sorting after each add gives the same order as a single sort at the end.
					// Collections.sort is stable, so equal distances keep file order.
					Collections.sort(sortPunkty, new Comparator<GeoPoint>() {
						@Override
						public int compare(GeoPoint g1, GeoPoint g2) {
							return Double.compare(g1.getDistance(), g2.getDistance());
						}
					});
				}

				try {
					for (GeoPoint p : sortPunkty) {
						listSorted.add(p.getName() + ": "
								+ p.getX() + ", " + p.getY()
								+ ", " + p.getH());

					}
				} catch (Exception e) {
					Toast.makeText(GPSActivity.this,
							getString(R.string.gps_19),
							Toast.LENGTH_LONG).show();

				}
			}
			try {
				Spinner spinnerList = (Spinner) findViewById(R.id.spinnerListPoint);
				ArrayAdapter<String> pointAdapter = new ArrayAdapter<String>(
						this,
						android.R.layout.simple_list_item_1,
						listSorted);
				pointAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerList.setAdapter(pointAdapter);
				spinnerList
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(
									AdapterView<?> parent, View view,
									int pos, long id) {
								Object item = parent
										.getItemAtPosition(pos);
								if (item != null) {
									selectedPointIndex = parent
											.getSelectedItemPosition();
									// After sorting, the spinner position indexes into sortPunkty;
									// the point's index in file order replaces it.
									setSelectedPoint(sortPunkty
											.get(selectedPointIndex));
									selectedPointIndex = punkty.indexOf(getSelectedPoint());
								}
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {
							}
						});
			} catch (Exception e) {
				Toast.makeText(GPSActivity.this,
						getString(R.string.gps_19),
						Toast.LENGTH_LONG).show();

			}

		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.gps_20));
			alert.setMessage(getString(R.string.gps_8));
			alert.setPositiveButton(getString(R.string.gps_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichB) {
						}
					});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}

	public void actionGPSStekout(View view) {
		// With a position and a file, switches to the GL stake-out layout. Without a file it
		// offers the new-file dialog, and without a position it shows the info dialog.
		if (getEasting() != 0) {
			if (selectedFileName != null) {
				showStreetView();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				LayoutInflater inflater = getLayoutInflater();

				alert.setTitle(getString(R.string.gps_6));

				final View layout = inflater.inflate(R.layout.dialog_new_file, null);

				alert.setView(layout);

				alert.setPositiveButton(getString(R.string.gps_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EditText fileName = (EditText) layout
										.findViewById(R.id.newFileName);

								BufferedWriter bw;
								try {
									bw = new BufferedWriter(
											new FileWriter(
													directory
															+ "/"
															+ fileName
																	.getText()
																	.toString()
																	.trim()
															+ ".txt"));
									bw.close();
									refreshFileList();
									loadPoints(directory
											+ "/"
											+ fileName.getText().toString()
													.trim() + ".txt");
								} catch (Exception e) {
									Log.d("GPSActivity",
											"Błąd w tworzeniu nowego pliku");
								}
							}
						});

				alert.setNegativeButton(getString(R.string.gps_cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}

						});

				AlertDialog alertDialog = alert.create();
				alertDialog.show();

			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.gps_7));
			alert.setMessage(getString(R.string.gps_8));
			alert.setPositiveButton(getString(R.string.gps_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichB) {
						}
					});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}

	public void actionDeleteFileTXT(View view) {
		// Asks before deleting the chosen text file. With no file chosen it opens
		// actionAddNewPoint, which then offers to create one.
		try {
			if (selectedFileName != null) {

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Usuwanie pliku TXT");

				alert.setMessage(getString(R.string.gps_12) + " "
						+ selectedFileName + "'  ? ");

				alert.setPositiveButton(getString(R.string.gps_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (selectedFileName != null) {
									try {
										File f = new File(directory + "/"
												+ selectedFileName);
										// After the delete, the file list is rebuilt, the
										// selection is cleared and loadPoints(null) empties the
										// point spinner.
										f.delete();
										refreshFileList();
										selectedFileName = null;
										loadPoints(null);
									} catch (Exception e) {
									}
								}
							}
						});

				alert.setNegativeButton(getString(R.string.gps_no),
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}

						});

				AlertDialog alertDialog = alert.create();
				alertDialog.show();

			} else {
				actionAddNewPoint(view);
			}
		} catch (Exception e) {
			actionAddNewPoint(view);
		}

	}

	/**
	 * Offers the new-file dialog whether or not a file is chosen. An empty name creates a file
	 * called ".txt".
	 */
	public void actionNewFileTXT(View view) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();

		alert.setTitle(getString(R.string.gps_6));

		final View layout = inflater.inflate(R.layout.dialog_new_file, null);

		alert.setView(layout);

		alert.setPositiveButton(getString(R.string.gps_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						EditText fileName = (EditText) layout
								.findViewById(R.id.newFileName);

						BufferedWriter bw;
						try {
							bw = new BufferedWriter(
									new FileWriter(
											directory
													+ "/"
													+ fileName
															.getText()
															.toString()
															.trim()
													+ ".txt"));
							bw.close();
							refreshFileList();
							loadPoints(directory
									+ "/"
									+ fileName.getText().toString().trim()
									+ ".txt");
						} catch (Exception e) {
							Log.d("GPSActivity",
									"Błąd w tworzeniu nowego pliku");
						}
					}
				});

		alert.setNegativeButton(getString(R.string.gps_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}

				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}

	public void actionGPSStekoutNavi(View view) {
		// Back-converts the selected point from its PUWG 2000 zone to WGS84 and hands it to a
		// navigation app through a google.navigation URI. Any other system gets the
		// unsupported-system toast instead.
		if (selectedFileName != null) {
			double[] coord = null;

			try {
				if (getCoordinateSystem().equals("PUWG 2000 strefa 5")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 15);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 6")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 18);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 7")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 21);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 8")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 24);

				}
			} catch (Exception e) {
				actionAddNewPoint(view);
			}
			if (!(getCoordinateSystem().equals("PUWG 2000 strefa 5")
					|| getCoordinateSystem().equals("PUWG 2000 strefa 6")
					|| getCoordinateSystem().equals("PUWG 2000 strefa 7") || getCoordinateSystem()
						.equals("PUWG 2000 strefa 8"))) {
				Toast.makeText(GPSActivity.this, getString(R.string.gps_3),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					GeoPoint navi = new GeoPoint();
					// coord[1] is used as latitude and coord[0] as longitude, the same order
					// exportKml writes.
					navi.setLatitude(coord[1]);
					navi.setLongitude(coord[0]);
					navi.setName(getSelectedPoint().getName());
					navi.setX(getSelectedPoint().getX());
					navi.setY(getSelectedPoint().getY());
					navi.setH(getSelectedPoint().getH());
					// FLAG_ACTIVITY_NEW_TASK starts the navigation app in its own task. Any
					// failure, including having no app for the URI, is only logged.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("google.navigation:q=" + navi.getLatitude()
									+ "," + navi.getLongitude()));

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				} catch (Exception e3) {
					Log.e("GPSActivity", "Błąd w nawigacji");

				}
			}
		} else {
			actionAddNewPoint(view);
		}
	}

	public void actionNavigatePoint(View view) {
		// Shows the map layout, then centres it on the selected point after the same PUWG 2000
		// back-conversion; any other system only gets the toast.
		showNavigateView();
		if (selectedFileName != null) {
			double[] coord = null;

			try {
				if (getCoordinateSystem().equals("PUWG 2000 strefa 5")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 15);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 6")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 18);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 7")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 21);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 8")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 24);

				}
			} catch (Exception e) {
				actionAddNewPoint(view);
			}
			if (!(getCoordinateSystem().equals("PUWG 2000 strefa 5")
					|| getCoordinateSystem().equals("PUWG 2000 strefa 6")
					|| getCoordinateSystem().equals("PUWG 2000 strefa 7") || getCoordinateSystem()
						.equals("PUWG 2000 strefa 8"))) {
				Toast.makeText(GPSActivity.this, getString(R.string.gps_3),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					GeoPoint navi = new GeoPoint();
					navi.setLatitude(coord[1]);
					navi.setLongitude(coord[0]);
					navi.setName(getSelectedPoint().getName());
					navi.setX(getSelectedPoint().getX());
					navi.setY(getSelectedPoint().getY());
					navi.setH(getSelectedPoint().getH());
					showPointOnMap(navi);

				} catch (Exception e3) {
					Log.e("GPSActivity", "Błąd w nawigacji");

				}
			}
		} else {
			actionAddNewPoint(view);
		}
	}

	public void actionNavigateStreetView(View view) {

		// Switches to the GL layout, then opens Street View at the selected point in the maps app.
		// If that app cannot take the intent, startActivity throws and a toast is shown.
		showStreetView();
		if (selectedFileName != null) {
			double[] coord = null;

			try {
				if (getCoordinateSystem().equals("PUWG 2000 strefa 5")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 15);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 6")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 18);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 7")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 21);

				}
				if (getCoordinateSystem().equals("PUWG 2000 strefa 8")) {
					coord = converter.puwg2000ToWgs84(getSelectedPoint().getX(),
							getSelectedPoint().getY(), 24);

				}
			} catch (Exception e) {
				actionAddNewPoint(view);
			}
			if (!(getCoordinateSystem().equals("PUWG 2000 strefa 5")
					|| getCoordinateSystem().equals("PUWG 2000 strefa 6")
					|| getCoordinateSystem().equals("PUWG 2000 strefa 7") || getCoordinateSystem()
						.equals("PUWG 2000 strefa 8"))) {
				Toast.makeText(GPSActivity.this, getString(R.string.gps_3),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// cbll takes latitude first, then longitude.
					Uri streetViewUri = Uri.parse("google.streetview:cbll=" + coord[1]
							+ "," + coord[0]);

					Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, streetViewUri);

					streetViewIntent.setPackage("com.google.android.apps.maps");
					startActivity(streetViewIntent);

				} catch (Exception e2) {
					Toast.makeText(getBaseContext(),
							getString(R.string.statusGPS), Toast.LENGTH_LONG)
							.show();
				}
			}
		} else {
			actionAddNewPoint(view);
		}
	}

	public void actionExportKMLFile(View view) {
		// Exports the chosen file to KML beside it, named by appending ".kml", so points.txt gives
		// points.txt.kml. It then asks Google Earth to open the file by explicit class name, and a
		// failure to start it shows a toast.
		showMainView();
		if (selectedFileName != null) {
			ArrayList<GeoPoint> punkty = readPoints(directory + "/"
					+ selectedFileName);
			String pathKML = directory + "/" + selectedFileName + ".kml";
			exportKml(punkty, pathKML);
			try {
				File file = new File(pathKML);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName("com.google.earth",
						"com.google.earth.EarthActivity");
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.google-earth.kml+xml");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), getString(R.string.gps_4),
						Toast.LENGTH_LONG).show();
			}
		} else {
			actionAddNewPoint(view);
		}
	}

	// Eksporter punkty do KML
	public void exportKml(ArrayList<GeoPoint> points, String file) {
		// The header is built before the loop, and the closing tags are added whatever happens in
		// it, so a file with no convertible points still gets both.
		String saveString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">  <Document> <name>Dane z geoGPSa</name> ";
		double[] coord = null;
		try {
			try {
				for (GeoPoint p : points) {
					if (getCoordinateSystem().equals("PUWG 2000 strefa 5")) {
						coord = converter.puwg2000ToWgs84(p.getX(), p.getY(), 15);

					}
					if (getCoordinateSystem().equals("PUWG 2000 strefa 6")) {
						coord = converter.puwg2000ToWgs84(p.getX(), p.getY(), 18);

					}
					if (getCoordinateSystem().equals("PUWG 2000 strefa 7")) {
						coord = converter.puwg2000ToWgs84(p.getX(), p.getY(), 21);

					}
					if (getCoordinateSystem().equals("PUWG 2000 strefa 8")) {
						coord = converter.puwg2000ToWgs84(p.getX(), p.getY(), 24);

					}
					// Only the PUWG 2000 zones can be back-converted. For any other system each
					// point is skipped and gets its own toast.
					if ((getCoordinateSystem().equals("PUWG 2000 strefa 5")
							|| getCoordinateSystem().equals("PUWG 2000 strefa 6")
							|| getCoordinateSystem().equals("PUWG 2000 strefa 7") || getCoordinateSystem()
								.equals("PUWG 2000 strefa 8"))) {
						try {
							// The description is HTML inside CDATA. In the coordinates element,
							// KML expects longitude then latitude, hence coord[0] first.
							saveString += "<Placemark><name>"
									+ p.getName()
									+ "</name> <description><![CDATA["
									+ "</br><b>"
									+ getString(R.string.gps_25)
									+ getCoordinateSystem()
									+ "</b></br>Nr= "
									+ p.getName()
									+ " </br>"
									+ "X= "
									+ p.getX()
									+ " m"
									+ "</br>"
									+ "Y= "
									+ p.getY()
									+ " m</br><b>"
									+ getString(R.string.gps_25)
									+ " WGS84 </b></br>"
									+ "B= "
									+ coord[1]
									+ " °"
									+ "</br>"
									+ "L= "
									+ coord[0]
									+ " °</br>"
									+ " ]]></description><Point><coordinates>"
									+ coord[0]
									+ ","
									+ coord[1]
									+ "</coordinates>       </Point>\t\t         </Placemark>";

						} catch (Exception e2) {
							Toast.makeText(getBaseContext(),
									getString(R.string.statusGPS),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(GPSActivity.this,
								getString(R.string.gps_24), Toast.LENGTH_LONG)
								.show();
					}
				}

			} catch (Exception e) {
			}
			saveString += "</Document></kml>";
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(saveString);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the points of file in line order, or an empty list with a toast when the file cannot
	 * be opened.
	 */
	public ArrayList<GeoPoint> readPoints(String file) {
		ArrayList<GeoPoint> punkty = new ArrayList<GeoPoint>();
		String strLine;
		try {
			FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String nrPunktu = "";
			String x = "";
			String y = "";
			String h = "0";
			boolean skipped = false;
			// Each line must be "name x y [h]", separated by spaces. A line with fewer than three
			// tokens or a coordinate that is not a number is skipped, and a toast tells of it
			// once the file is read.
			while ((strLine = br.readLine()) != null) {
				try {
					// Wyjmujemy wyraz z ciągu znaków a następnie podział, gdy
					// spacja
					StringTokenizer tokeny = new StringTokenizer(strLine, " ");
					// StringTokenizer splits on spaces only, so tabs stay inside tokens, and
					// tokens after the fourth are ignored. A blank line throws here and counts as
					// skipped.
					nrPunktu = tokeny.nextToken();
					x = tokeny.nextToken();
					y = tokeny.nextToken();
					try {
						h = tokeny.nextToken();
					} catch (Exception e) {
						// A three-token line gets height 0. Resetting h here keeps the previous
						// line's height from carrying over.
						h = "0";
					}
					GeoPoint point = new GeoPoint();
					point.setName(nrPunktu);
					point.setX(Double.parseDouble(x));
					point.setY(Double.parseDouble(y));
					point.setH(Double.parseDouble(h));
					punkty.add(point);
				} catch (Exception e) {
					skipped = true;
				}
			}
			if (skipped)
				Toast.makeText(GPSActivity.this, getString(R.string.gps_23),
						Toast.LENGTH_LONG).show();
			in.close();
		} catch (Exception e) {
			Toast.makeText(GPSActivity.this, getString(R.string.gps_23),
					Toast.LENGTH_LONG).show();
		}
		return punkty;
	}

	// Odświeżenie listy plików
	public void refreshFileList() {
		// Rebuilds the file spinner from directory's .txt names in descending order, creating
		// directory first when it does not exist. Choosing an entry sets selectedFileName and
		// loads that file's points.
		ArrayAdapter<String> fileAdapter;
		try {
			Spinner spinnerListAttachment = (Spinner) findViewById(R.id.spinnerListAttachments);
			File f = new File(directory);

			// mkdir creates a single level. If it fails, listFiles returns null below.
			if (!f.exists()) {
				(new File(directory)).mkdir();
			}
			fileAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, listFiles(directory,
							"(.*)txt", -1));
			fileAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// listFiles returns null when nothing matches, so the adapter is removed instead of
			// being shown empty.
			if (listFiles(directory, "(.*)txt", -1) != null) {
				spinnerListAttachment.setAdapter(fileAdapter);
			} else {
				spinnerListAttachment.setAdapter(null);
			}
			spinnerListAttachment
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							Object item = parent.getItemAtPosition(pos);
							if (item != null) {
								// The bare name is stored, and callers join it to directory with
								// "/".
								selectedFileName = item.toString();
								try {
									loadPoints(directory + "/"
											+ selectedFileName);
									Log.d("GPSActivity",
											"Start GPSActivity , czy istnieje "
													+ directory + "/"
													+ selectedFileName);
								} catch (Exception e) {
									loadPoints(null);
									Toast.makeText(GPSActivity.this,
											getString(R.string.gps_21),
											Toast.LENGTH_LONG).show();
								}
							} else {
								loadPoints(null);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		} catch (Exception e) {
			Toast.makeText(GPSActivity.this,
					getString(R.string.gps_21) + directory, Toast.LENGTH_LONG)
					.show();

		}
	}

	// funkcja klawisza na mapie
	public void actiongetMarkerBL(View view) {
		// Places a marker at the camera target, labelled with the selected point's name and the
		// grid coordinates of the screen point computed below. A point must already be selected,
		// since the title reads its name outside any try.
		showNavigateView();
		if (googleMap != null) {
			googleMap.clear();
			CameraPosition cameraPosition = googleMap.getCameraPosition();
			LatLng targetMap = cameraPosition.target;
			VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
			Point farRightScreen = googleMap.getProjection().toScreenLocation(visibleRegion.farRight);
			Point nearLeftScreen = googleMap.getProjection().toScreenLocation(visibleRegion.nearLeft);
			// The screen point is half the x of the far-right corner and half the y of the
			// near-left corner.
			Point newPoint = new Point(farRightScreen.x / 2,
					nearLeftScreen.y / 2);
			// Example: a far-right corner at (1080, 0) and a near-left corner at (0, 1920) give
			// (540, 960), the centre of a 1080 x 1920 map view.
			LatLng middleScreen = googleMap.getProjection().fromScreenLocation(newPoint);
			// Overwrites easting and northing until the next GPS update converts them again;
			// height 0 is passed.
			convertCoordinates(middleScreen.latitude, middleScreen.longitude, 0);
			googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon))
					.title("Punkt: " + getSelectedPoint().getName())
					.snippet("X=" + coordFormat.format(getEasting()) + " m, Y="
							+ coordFormat.format(getNorthing()) + " m, H="
							+ coordFormat.format(getGeoidHeight()) + " m")
					.draggable(false).position(targetMap));
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here. The map listeners need the map object, showMainView needs mapView
		// and glView looked up, and the preferences, directory and converter must be in place
		// before the first location update arrives.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps);

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(
				R.id.map);
		mapFragment.getMapAsync(this);
		googleMap = mapFragment.getMap();

		googleMap.setOnMapClickListener(this);
		googleMap.setOnMapLongClickListener(this);
		googleMap.setOnMarkerDragListener(this);
		markerDragging = false;

		geoidSamplePoint = new GeoPoint();
		geoidSamplePoint.setX(0);
		geoidSamplePoint.setY(0);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);

		glView = (MyGLSurfaceView) findViewById(R.id.glSurfaceViewID);

		mapView = findViewById(R.id.map);

		showMainView();

		textPosition = (TextView) findViewById(R.id.textCurrentPosition);
		textHeight = (TextView) findViewById(R.id.textCurrentPositionH);
		textCoordinates = (TextView) findViewById(R.id.textCurrentCor);
		textDistance = (TextView) findViewById(R.id.textDistanceToDestination);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Defaults to the text "nic" when unset, and that value becomes the prefix of the geoid
		// database path.
		databaseDirectory = preferences.getString("database_preference", "nic");

		// The stored preference gives the starting system, and setupCoordinateSpinner preselects
		// the same value.
		setCoordinateSystem(preferences.getString("activity_coordinate",
				"PUWG 2000 strefa 7"));
		Log.d("GPSActivity", "Aktynwny układ " + getCoordinateSystem());
		textCoordinates.setText("H w układzie: Kronsztadt 86 (PL-geoid2011)");

		try {
			launchExtras = this.getIntent().getExtras();
		} catch (Exception e) {
			Log.d("GPSActivity", "Błąd ");

		}
		// The launching intent must carry a DIRECTORY extra; the points files are read and written
		// under it.
		directory = launchExtras.getString("DIRECTORY");
		setTitle(getString(R.string.gps_2));
		Log.d("GPSActivity",
				"Start GPSActivity , aktywny katalog " + directory);
		converter = new CoordinateConverter();
		refreshFileList();
		setupCoordinateSpinner();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		locationListenerGPS = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Each update stores the position, corrects the altitude with the nodes already
				// loaded and checks whether the nodes need reloading. It then converts into the
				// active system, updates the labels, and recomputes distance and bearing to the
				// selected point. A null location only restores the title.
				if (location != null) {
					setLatitude(location.getLatitude());
					setLongitude(location.getLongitude());
					// Uses the nodes already loaded; a reload started below affects later updates,
					// not this one.
					setGeoidHeight(location.getAltitude());
					setAccuracy(location.getAccuracy());
					setTitle(getString(R.string.gps_26) + getAccuracy()
							+ "m] ");
					try {
						GeodeticCalculator calcDist = new GeodeticCalculator();
						// PUWG 1992 is used for the movement test whatever system is active, so
						// the 20 m threshold is always measured in the same grid.
						double[] coord = converter.wgs84ToPuwg1992(
								getLatitude(), getLongitude());
						double distance = calcDist.distance(geoidSamplePoint.getX(),
								geoidSamplePoint.getY(), coord[0], coord[1]);
						// model geoidy wczytywany ponownie po przesunięciu o ponad 20 m
						if (distance > 20) {
							// The sample point moves only on a reload, so the distance is measured
							// from the place the model was last loaded for.
							geoidSamplePoint.setX(coord[0]);
							geoidSamplePoint.setY(coord[1]);
							loadGeoidModelAsync();
							Toast.makeText(getBaseContext(),
									"Wczytał model geoidy ", Toast.LENGTH_LONG)
									.show();
						}
					} catch (Exception e) {

					}

					convertCoordinates(getLatitude(), getLongitude(),
							getGeoidHeight());
					textPosition.setText(" X="
							+ coordFormat.format(getEasting()) + " m, Y="
							+ coordFormat.format(getNorthing()) + " m  ");
					textHeight.setText(" H="
							+ coordFormat.format(getGeoidHeight()) + " m");
					GeodeticCalculator calcAzim = new GeodeticCalculator();
					try {
						// Both ends are in the active system's grid: the file coordinates of the
						// selected point and the converted position.
						distanceToDestination = calcAzim.distance(getSelectedPoint().getX(), getSelectedPoint()
								.getY(), getEasting(), getNorthing());
					} catch (Exception e) {
						distanceToDestination = 0;
					}
					// Example: 2345 m shows as "2 km" and 999.6 m as "1000 m", both through
					// coordFormat. A distance of exactly 1000 meets neither test and keeps the
					// previous text.
					if (distanceToDestination > 1000) {
						textDistance
								.setText(
										getString(R.string.gps_1) + " "
												+ coordFormat
														.format(distanceToDestination / 1000)
														+ " km +/-errorDist / 1000");
					}
					if (distanceToDestination < 1000) {
						textDistance
								.setText(
										getString(R.string.gps_1) + " "
														+ coordFormat
																.format(distanceToDestination)
														+ " m +/-errorDist");
					}
					// This pair replaces the text set just above, so the label ends without the
					// error suffix.
					if (distanceToDestination > 1000) {
						textDistance.setText(getString(R.string.gps_1) + " "
								+ coordFormat.format(distanceToDestination / 1000) + " km");
					}
					if (distanceToDestination < 1000) {
						textDistance.setText(getString(R.string.gps_1) + " "
								+ coordFormat.format(distanceToDestination) + " m");
					}
					try {
						// Azimuth from the current position to the selected point. onSensorChanged
						// turns it into the GL arrow angle, and it is 0 when no point is selected.
						bearing = (float) calcAzim.azimuth(getEasting(),
								getNorthing(), getSelectedPoint().getX(),
								getSelectedPoint().getY());
					} catch (Exception e) {
						bearing = 0;
					}
					Log.d("GPSActivity", "Aktualna pozycja " + getLatitude()
							+ ", " + getLongitude() + ",  "
							+ getGeoidHeight() + " , " + getAccuracy()
							+ " cor: " + getCoordinateSystem() + ", X="
							+ getEasting() + ",  " + getNorthing() + " ");
				} else {
					setTitle(getString(R.string.gps_2));
				}
			}

			public void onProviderDisabled(String provider) {
				// Offers to open the system location settings when GPS is turned off.
				AlertDialog.Builder b = new AlertDialog.Builder(GPSActivity.this);
				b.setTitle(getString(R.string.gps_allert));
				b.setPositiveButton(getString(R.string.onGPS),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent openOptionsIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(openOptionsIntent);
							}

						});
				b.show();
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {

				// No status is acted on; every case just breaks.
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					break;
				case LocationProvider.AVAILABLE:
					break;
				}

			}

		};
		// Requests GPS_PROVIDER updates with a 5 ms minimum time and a 0 m minimum distance.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 5, 0,
				locationListenerGPS);

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Configures the map passed in, which shadows the googleMap field. The map type is the
		// preference string parsed as an int, default "4", and a non-numeric value throws here.
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.setMyLocationEnabled(true);
		googleMap.setMapType(Integer.parseInt(preferences.getString(
				"map_type_preference", "4")));

	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		// Drops a draggable marker at the press and converts it into the active system with height
		// 0. When a point is selected, it offers a dialog to append a point there with H forced to
		// 0. Without a selection, the call on null lands in the catch, which only logs.
		googleMap.clear();
		marker = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon))
				.position(latLng).draggable(true));
		convertCoordinates(marker.getPosition().latitude, marker.getPosition().longitude, 0);
		try {
			if (getSelectedPoint().getName() != null) {
				final ArrayList<GeoPoint> punkty = readPoints(directory + "/"
						+ selectedFileName);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				alert.setTitle(getString(R.string.gps_11));
				View dialogView = inflater.inflate(R.layout.dialog_new_point, null);
				alert.setView(dialogView);
				final EditText idPoint = (EditText) dialogView
						.findViewById(R.id.iDPoint);
				final EditText xPoint = (EditText) dialogView
						.findViewById(R.id.xPoint);
				// Prefilled rounded to whole metres; the saved value is whatever the field holds.
				xPoint.setText(coordFormat.format(getEasting()));
				final EditText yPoint = (EditText) dialogView
						.findViewById(R.id.yPoint);
				yPoint.setText(coordFormat.format(getNorthing()));
				TextView labelH = (TextView) dialogView.findViewById(R.id.v_hPoint);
				labelH.setVisibility(View.GONE);
				EditText hPoint = (EditText) dialogView.findViewById(R.id.hPoint);
				hPoint.setVisibility(View.GONE);
				alert.setPositiveButton(getString(R.string.gps_save),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									GeoPoint p = new GeoPoint();
									p.setName(idPoint.getText().toString()
											.replace(" ", "_").trim());
									p.setX(Double.parseDouble(xPoint.getText()
											.toString()));
									p.setY(Double.parseDouble(yPoint.getText()
											.toString()));
									// Latitude and longitude are set on the object, but savePoints
									// writes only name, x, y and h.
									p.setLongitude(marker.getPosition().longitude);
									p.setLatitude(marker.getPosition().latitude);
									p.setH(0);
									punkty.add(p);
									savePoints(punkty, directory + "/"
											+ selectedFileName);
									loadPoints(directory + "/"
											+ selectedFileName);
									Spinner spinnerList = (Spinner) findViewById(R.id.spinnerListPoint);
									// loadPoints lists in file order and the new point was
									// appended, so the last position selects it.
									spinnerList.setSelection(punkty.size() - 1);
								} catch (Exception e) {
									Toast.makeText(GPSActivity.this, getString(R.string.gps_68),
											Toast.LENGTH_LONG).show();
								}
							}
						});
				alert.setNegativeButton(getString(R.string.gps_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								googleMap.clear();
								dialogInterface.cancel();
							}

						});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
				// The dialog does not block, so these lines run as soon as it is shown, before
				// either button is pressed. The file is rewritten from the list as read.
				savePoints(punkty, directory + "/" + selectedFileName);
				loadPoints(directory + "/" + selectedFileName);
				showPointOnMap(navigationPoint);
			}
		} catch (Exception e1) {
			Log.e("GPSActivity", "Błąd");
		}
		markerDragging = false;
	}

	@Override
	public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
		// Moves the selected point to where a marker was dropped. The drop position is converted
		// into the active system, and a point with the same name and H 0 replaces the entry at
		// selectedPointIndex.
		Spinner spinnerList = (Spinner) findViewById(R.id.spinnerListPoint);
		convertCoordinates(marker.getPosition().latitude, marker.getPosition().longitude, 0);

		try {
			if (getSelectedPoint().getName() != null) {
				ArrayList<GeoPoint> punkty = readPoints(directory + "/"
						+ selectedFileName);
				GeoPoint point = new GeoPoint();
				point.setName(getSelectedPoint().getName());
				point.setX(getEasting());
				point.setY(getNorthing());
				point.setLongitude(marker.getPosition().longitude);
				point.setLatitude(marker.getPosition().latitude);
				point.setH(0);
				// The latitude and longitude on the new point are not saved; only name, x, y and h
				// reach the file.
				punkty.set(selectedPointIndex, point);
				savePoints(punkty, directory + "/" + selectedFileName);
				loadPoints(directory + "/" + selectedFileName);
				marker.showInfoWindow();
				// loadPoints replaces the adapter in file order, so the dragged point is selected
				// again by its index in the file.
				spinnerList.setSelection(selectedPointIndex);
				showPointOnMap(point);
			}
			Toast.makeText(
					GPSActivity.this,
					"Współrzędne punktu "
							+ getSelectedPoint().getName()
							+ " zostały zmienione.",
					Toast.LENGTH_LONG).show();
		} catch (Exception e1) {
			Log.e("GPSActivity", "Błąd");
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		markerDragging = false;

	}

	@Override
	public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
		// Warns before the drag that dropping rewrites the point's coordinates and zeroes its
		// height.
		Toast.makeText(
				this,
				"Po przesunięciu markera zmienisz współrzędne punktu.  Wartość H zostanie wyzerowana.",
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The orientation and GPS listeners registered in onCreate are removed here.
		sensorManager.unregisterListener(this);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(locationListenerGPS);
		finish();
	}

	/**
	 * Turns the GL view toward the selected point using heading = bearing - 360 - device azimuth.
	 * Example: a bearing of 90 and a sensor value of 30 give -300, the same direction as 60. With
	 * no target (bearing 0) the angle is held at 0.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (bearing != 0) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				float angleZ = event.values[0];
				heading = bearing - 360 - angleZ;
				glView.setAngle(heading);
			}else{
				// Events of other sensor types resend the last heading.
				glView.setAngle(heading);
			}

		} else {
			glView.setAngle(0);

		}
	}

}
