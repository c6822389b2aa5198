/*
 * Geoid screen: for a latitude and longitude typed in, shows the geoid undulation N from the
 * modelgeoidy.db grid, the inverse-distance weighted mean of the four nearest nodes, as the GPS
 * screen uses for its PL-geoid2011 heights.
 */
package eu.belnelio.geoid;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.belnelio.CopyActivity;
import eu.belnelio.R;
import eu.belnelio.data.GeoGpsDatabase;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Geoid2011 extends Activity {

	private static final String GEOID_DATABASE = "modelgeoidy.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geoid);
	}

	/**
	 * Reads the typed position, ensures the model file exists, takes the grid nodes within 0.25°
	 * and averages the nearest four.
	 */
	public void actionGeoid(View view) {
		double lat;
		double lon;
		try {
			// An empty or non-numeric field in either box throws here, and the method stops after
			// the toast.
			lat = Double.parseDouble(((EditText) findViewById(R.id.editLatitude)).getText()
					.toString());
			lon = Double.parseDouble(((EditText) findViewById(R.id.editLongitude)).getText()
					.toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "Podaj szerokość i długość geograficzną", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The folder setting is joined directly to the file name, so it must end with a separator.
		String path = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"database_preference", "nic") + GEOID_DATABASE;
		try {
			// The asset is copied only when the file is missing; an existing file is used as it
			// is.
			if (!new File(path).exists()) {
				CopyActivity.copyFile(getAssets().open(GEOID_DATABASE), new File(path));
			}
		} catch (IOException e) {
			Log.e("Geoid2011", "Błąd kopiowania " + path);
			Toast.makeText(this, "Brak modelu geoidy", Toast.LENGTH_SHORT).show();
			return;
		}
		GeoGpsDatabase database = new GeoGpsDatabase(this, path);
		ArrayList<GeoidNode> nodes = database.getGeoidNodes(lat, lon);
		database.close();
		// Fewer than four nodes in the ±0.25° box means the position lies at or beyond the edge of
		// the model's grid.
		if (nodes.size() < 4) {
			Toast.makeText(this, "Poza zasięgiem modelu geoidy", Toast.LENGTH_SHORT).show();
			return;
		}
		// Sorted by ascending distance, so indexes 0-3 are the four nearest nodes.
		Collections.sort(nodes, new Comparator<GeoidNode>() {
			@Override
			public int compare(GeoidNode g1, GeoidNode g2) {
				return Double.compare(g1.distance, g2.distance);
			}
		});
		// wagi 1, d0/d1, d0/d2, d0/d3 jak w GPSActivity
		double sum = 0;
		double weights = 0;
		for (int i = 0; i < 4; i++) {
			// Example: distances 0.05, 0.1, 0.2, 0.25 give weights 1, 0.5, 0.25, 0.2 (sum 1.95).
			// If the nearest node lies exactly on the position (d0 = 0), the other weights are 0
			// and N is that node's value.
			double w = i == 0 ? 1 : nodes.get(0).distance / nodes.get(i).distance;
			sum += w * nodes.get(i).getUndulation();
			weights += w;
		}
		((TextView) findViewById(R.id.textUndulation)).setText("N = "
				+ new DecimalFormat("#0.000").format(sum / weights) + " m");
	}
}
