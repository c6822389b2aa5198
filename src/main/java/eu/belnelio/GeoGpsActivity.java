/*
 * Main screen: hosts the job list fragment, passes search queries to it as a filter, and opens the
 * detail screen for a selected or new job. On creation it resolves the storage directory for the
 * database, saves it in the database_preference setting, creates it and its zal/ subfolder, and
 * counts launches to decide whether to show a rating prompt. The options menu drives list reloads
 * and reorders, settings, timestamped database backups, and a confirmed backup-then-delete that
 * also moves the zal/ folder aside. File names are appended to the stored path by plain
 * concatenation, so that path must end with a separator.
 */
package eu.belnelio;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An activity representing a list of MyJobs. The activity presents a list of
 * items, which when touched, lead to a {@link MyJobDetailActivity}
 * representing item details.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link MyJobListFragment} and the item details (if present) is a
 * {@link JobDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link MyJobListFragment.Callbacks} interface to listen for item selections.
 */
public class GeoGpsActivity extends FragmentActivity implements
		MyJobListFragment.Callbacks {
	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean twoPane;
	private SearchManager searchManager;
	private SearchView searchView;

	/**
	 * Minute-precision stamp used in backup names; two backups within the same minute get the same
	 * name and the second copy overwrites the first.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm");

	/**
	 * Assigned in initDatabase and again by the backup action; the delete confirmation listener
	 * reads it later when its button is pressed.
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myjob_list);

		if (findViewById(R.id.myjob_detail_container) != null) {
			// Two-pane mode stays off even when the detail container is
			// present.
			twoPane = false;

			// List items are given the 'activated' state when touched.
			((MyJobListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.myjob_list))
					.setActivateOnItemClick(true);
		}
		// Handles the intent that started the activity; intents arriving later go through
		// onNewIntent.
		handleIntent(getIntent());
		
		// Runs on every creation, so the directory and its zal/ subfolder are recreated if they
		// were removed.
		initDatabase();

		showRateDialog();

	}

	/**
	 * Only ACTION_SEARCH intents change the list: the query becomes the fragment's filter and the
	 * list reloads from the database, while any other action leaves the list as it is.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			((MyJobListFragment) getSupportFragmentManager().findFragmentById(
					R.id.myjob_list)).setFilter(query);
			((MyJobListFragment) getSupportFragmentManager().findFragmentById(
					R.id.myjob_list)).reloadJobs();
		}
	}

	/**
	 * The launch counter is a float under the key rate, read before it is incremented, so with
	 * strict bounds only a stored 4 passes: calls see 0, 1, 2 and 3 and skip, the fifth sees 4 and
	 * shows the prompt, later calls see 5 or more and skip.
	 */
	private void showRateDialog() {

		// sharedpreferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// pokaz tylko gdy licznik jest miedzy 3 a 5
		if (preferences.getFloat("rate", 0) > 3
				&& preferences.getFloat("rate", 0) < 5) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();

			builder.setTitle("Oceń geoGPS");

			builder.setIcon(R.drawable.icon);

			builder.setView(inflater.inflate(R.layout.rate, null))

					.setPositiveButton(getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The positive button opens the app's store page through whatever app
							// handles ACTION_VIEW; there is no negative button, so dismissing the
							// dialog does nothing else.
							Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=eu.belnelio");
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW, marketUri);
							startActivity(marketIntent);
						}
					});
			builder.create();
			builder.show();
		}
		// Runs whether or not the prompt was shown, so the counter keeps rising past 5 and the
		// prompt does not appear again.
		SharedPreferences.Editor edit = preferences.edit();// Edytuj preferencej
		edit.putFloat("rate", preferences.getFloat("rate", 0) + 1);
		edit.commit();

	}

	/**
	 * Same copy as in CopyActivity, which it calls: the whole source into a destination opened
	 * truncated.
	 */
	public void copyFile(File src, File dst) throws IOException {
		CopyActivity.copyFile(new FileInputStream(src), dst);
	}

	/**
	 * Callback method from {@link MyJobListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (twoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			JobDetailFragment fragment = new JobDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.myjob_detail_container, fragment)
					.commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, MyJobDetailActivity.class);
			// The detail screen receives the job id as a string under item_id; the new-job menu
			// action sends -1 under the same key.
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
	}

	/**
	 * On first run (setting still 0) with external storage mounted, the path becomes the external
	 * storage root plus /Geogps/, is saved, and numbering is set to 1 if still 0; otherwise the
	 * stored path is used. If storage is not mounted on first run, /Geogps/ at the file-system
	 * root stays in use.
	 */
	public void initDatabase() {

		String database = "/Geogps/";
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String state = Environment.getExternalStorageState();

		if (preferences.getString("database_preference", "0").equals("0")) {

			if (state.equals(Environment.MEDIA_MOUNTED)) {
				database = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				Toast.makeText(this, getString(R.string.gps_34) + database, Toast.LENGTH_SHORT)
						.show();
				// E.g. a storage root of /storage/emulated/0 gives /storage/emulated/0/Geogps/.
				database = database + "/Geogps/";
				// Zapisz do preferencji
				SharedPreferences.Editor edit = preferences.edit();
				// Edytuj preferencej
				edit.putString("database_preference", database);
				if (preferences.getString("edittext_preference_numbering", "0").equals("0"))edit.putString("edittext_preference_numbering", "1");
				edit.commit();
				// Zapisz zmiany

			}

		} else {
			database = preferences.getString("database_preference", "0");
		}
		File f = new File(database);

		// When the directory is missing, the path is saved again and numbering is reset to 1 even
		// if it had another value; mkdir creates only the final directory level.
		if (!f.exists()) {
			// Zapisz do preferencji
			SharedPreferences.Editor edit = preferences.edit();
			// Edytuj preferencej
			edit.putString("database_preference", database);
			edit.putString("edittext_preference_numbering", "1");
			edit.commit();
			// Zapisz zmiany
			File wskaznik = new File(database);
			wskaznik.mkdir();
		}
		
		// katalog ZAL
				File zal = new File(database + "zal/");
				// Checked separately from the database directory, so zal/ is created even when the
				// directory already existed.
				if (!zal.exists())zal.mkdir();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Get the SearchView and set the searchable configuration
		searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The search widget is bound to this activity's searchable configuration, so submitted
		// queries come back as ACTION_SEARCH intents that handleIntent reads.
		searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(true);

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this search intent instead of the one that
		// first started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_new:
			Intent detailIntent = new Intent(this, MyJobDetailActivity.class);
			// The id -1 is sent for the new-job action, in place of the real job ids that
			// onItemSelected passes.
			detailIntent.putExtra("item_id", "-1");
			startActivity(detailIntent);
			return true;

		// Clearing the filter before reloading brings back the full list after a search.
		case R.id.action_refresh:
			((MyJobListFragment) getSupportFragmentManager().findFragmentById(
					R.id.myjob_list)).setFilter(null);
			((MyJobListFragment) getSupportFragmentManager().findFragmentById(
					R.id.myjob_list)).reloadJobs();
			return true;

		// Reverses the list already in memory; nothing is read from the database.
		case R.id.action_settings_sort_nowork:
			((MyJobListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.myjob_list))
					.reverseList();
			return true;
		// Sorts the in-memory list by location; the order lasts until the next reload, which
		// restores the query order reversed.
		case R.id.action_settings_sort_location:
			((MyJobListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.myjob_list))
					.sortByLocation();
			return true;
		case R.id.action_settings_settings:

			// Activity z ustawieniami *
			Intent intent = new Intent();
			intent.setClass(this, SetPreferenceActivity.class);
			startActivityForResult(intent, 0);

			return true;

		// The backup copies geogps.db beside itself as Geogps_<stamp>.db; with no database file
		// nothing is copied and no message is shown.
		case R.id.action_settings_backup:

			// backup bazy danych ********************************************
			preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			String path = preferences.getString("database_preference", "0");

			File databaseFile = new File(path + "geogps.db");
			if (databaseFile.exists()) {
				try {
					// One Date is formatted for both the file name and the toast, so they match
					// even when the copy crosses a minute boundary.
					Date now = new Date();
					copyFile(new File(path + "geogps.db"),
							new File(path + "Geogps_"
									+ dateFormat.format(now) + ".db"));
					Toast.makeText(
							this,
							getString(R.string.gps_30) + path + "Geogps_"
									+ dateFormat.format(now) + ".db", Toast.LENGTH_SHORT)
							.show();

				} catch (IOException e) {
					Toast.makeText(this,
							getString(R.string.gps_31), Toast.LENGTH_SHORT)
							.show();

				}
			}

			return true;

		// After confirmation the OK handler backs up the database, deletes it only if the copy did
		// not throw, clears the filter and reloads, then renames zal/ to zal_backup_<stamp>/ and
		// recreates an empty zal/. A failed copy shows the backup error and stops there. Nothing
		// happens at all when geogps.db is absent.
		case R.id.action_settings_delete_db:

			//confirm	backup bazy danych i usuń
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
			confirmBuilder.setTitle(getString(R.string.gps_32));
			confirmBuilder.setMessage(getString(R.string.gps_33));
			// Ok
			confirmBuilder.setPositiveButton(getString(R.string.gps_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {

							//Backup bazy
							// Reads the preferences field assigned earlier in initDatabase rather
							// than fetching them again.
							String databasePath = preferences.getString(
									"database_preference", "0");

							File databaseFile = new File(databasePath + "geogps.db");
							if (databaseFile.exists()) {
								try {
									Date now = new Date();
									copyFile(new File(databasePath + "geogps.db"),
											new File(databasePath + "Geogps_"
													+ dateFormat.format(now)
													+ ".db"));
									// Reached only when copyFile returned without an IOException,
									// so the list reload also runs only after a delete.
									new File(databasePath + "geogps.db").delete();
									// filter
									((MyJobListFragment) getSupportFragmentManager()
											.findFragmentById(R.id.myjob_list))
											.setFilter(null);

									((MyJobListFragment) getSupportFragmentManager()
											.findFragmentById(R.id.myjob_list))
											.reloadJobs();

								} catch (IOException e) {
									// Without a backup nothing is deleted or moved.
									Toast.makeText(GeoGpsActivity.this,
											getString(R.string.gps_31), Toast.LENGTH_SHORT)
											.show();
									return;
								}

								// katalog ZAL
								File zal = new File(databasePath + "zal/");
								if (zal.exists()) {

									Date now = new Date();
									// The File object still names the old zal/ path after the
									// rename, so mkdir recreates an empty folder there.
									zal.renameTo(new File(databasePath + "zal_backup_"
											+ dateFormat.format(now) + "/"));
									zal.mkdir();
								}

							}

						}
					});

			// To opcja anulowana
			confirmBuilder.setNegativeButton(getString(R.string.gps_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog confirmDialog = confirmBuilder.create();

			confirmDialog.show();

			return true;
		case R.id.action_settings_about:
			//POMOC
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();

			builder.setTitle("Pomoc: geoGPS w.3 ");

			builder.setView(inflater.inflate(R.layout.help, null))

					.setPositiveButton(getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.create();
			builder.show();			

			return true;
		case R.id.action_poliicy:

			Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
			privacyIntent.setData(Uri
					.parse("http://privacy.example/polityka-prywatnosci/polityka_prywatnosci.html"));
			startActivity(privacyIntent);

			return true;
		case R.id.action_settings_exit:

			super.onStop();

			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Calls on EasyTracker are paired: activityStart here and activityStop below.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
