/*
 * Tests the job list screen, the job detail screen and GeoGpsDatabase against geogps.db in a
 * Geogps folder under emulated external storage. Jobs are inserted straight into the database with
 * addJob or typed into the detail form. Each check then reopens the database, or renders list rows
 * through the list's adapter, to see what was stored and shown. Job numbers carry the current
 * year, read once per test instance, and the expected strings are built from it.
 */
package eu.belnelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.belnelio.data.GeoGpsDatabase;
import eu.belnelio.data.model.Job;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private String dir;
	private final String year = new SimpleDateFormat("yyyy").format(new Date());

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Geogps/";
	}

	/**
	 * The folder is created first because in most tests no screen has yet run to create it. Each
	 * call opens a new connection to the same file.
	 */
	private GeoGpsDatabase database() {
		new File(dir).mkdirs();
		return new GeoGpsDatabase(RuntimeEnvironment.getApplication(), dir + "geogps.db");
	}

	private long addJob(int number, String name, String location) {
		Job job = new Job();
		job.setNumber(number);
		job.setJobNumber(number + "/" + year);
		job.setName(name);
		job.setLocation(location);
		job.setDescription("Opis " + name);
		GeoGpsDatabase database = database();
		long id = database.insertJob(job);
		database.close();
		return id;
	}

	/**
	 * Builds every row view through the adapter and reads the given child's text, so checks see
	 * the displayed form, with prefixes and truncation.
	 */
	private static List<String> rows(GeoGpsActivity activity, int view) {
		ListView list = ((MyJobListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.myjob_list)).getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(view))
					.getText().toString());
		return rows;
	}

	private static String text(MyJobDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * item_id "-1" opens an empty form for a new job; actionViewJob saves it.
	 */
	private MyJobDetailActivity newJob(String name, String location) {
		MyJobDetailActivity job = Robolectric.buildActivity(MyJobDetailActivity.class,
				new Intent().putExtra("item_id", "-1")).setup().get();
		((TextView) job.findViewById(R.id.edit_name)).setText(name);
		((TextView) job.findViewById(R.id.edit_location)).setText(location);
		((TextView) job.findViewById(R.id.edit_description)).setText("Opis");
		job.actionViewJob(null);
		return job;
	}

	@Test
	public void mainScreenCreatesFolderAndListsJobsNewestFirst() {
		// The long name is shown as its first 29 characters followed by "... ", and an empty
		// location as "Brak lokalizacji".
		addJob(1, "Podział działki nr 12/4 w obrębie Stare Miasto", "");
		addJob(2, "Mapa", "Kraków");
		GeoGpsActivity activity = Robolectric.buildActivity(GeoGpsActivity.class).setup().get();

		assertTrue(new File(dir + "zal").isDirectory());
		assertEquals(dir, PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("database_preference", null));
		// Rows are in descending job number, 2 before 1.
		assertEquals(List.of("Mapa", "Podział działki nr 12/4 w obr... "), rows(activity, R.id.name));
		assertEquals(List.of("Lokalizacja: Kraków", "Brak lokalizacji"), rows(activity, R.id.location));
		assertEquals(List.of("Nr: 2/" + year, "Nr: 1/" + year), rows(activity, R.id.noWork));
		ListView empty = new ListView(activity);
		// A freshly built adapter holds no rows until data is loaded into it.
		empty.setAdapter(new JobListAdapter(activity));
		assertEquals(0, empty.getCount());
	}

	@Test
	public void newJobIsNumberedSavedAndListed() {
		ActivityController<GeoGpsActivity> main = Robolectric.buildActivity(GeoGpsActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.action_new);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The menu's new action starts the detail screen with item_id "-1". With an empty database
		// the form offers number 1.
		assertEquals("-1", intent.getStringExtra("item_id"));
		MyJobDetailActivity job = Robolectric.buildActivity(MyJobDetailActivity.class, intent).setup().get();
		assertEquals("Nr zlecenia: 1/" + year, text(job, R.id.view_no));
		((TextView) job.findViewById(R.id.edit_name)).setText("Kowalski");
		((TextView) job.findViewById(R.id.edit_location)).setText("Wola");
		((TextView) job.findViewById(R.id.edit_description)).setText("Wznowienie");
		job.actionViewJob(null);

		Job saved = database().getJobs(0).get(0);
		assertEquals("Kowalski Wola Wznowienie 1/" + year, saved.getName() + " " + saved.getLocation()
				+ " " + saved.getDescription() + " " + saved.getJobNumber());
		// Pausing and resuming the main screen reloads its list from the database. A further new
		// form then offers 2, the next number after the saved job.
		main.pause().resume();
		assertEquals(List.of("Kowalski"), rows(main.get(), R.id.name));
		assertEquals("Nr zlecenia: 2/" + year, text(Robolectric.buildActivity(MyJobDetailActivity.class,
				new Intent().putExtra("item_id", "-1")).setup().get(), R.id.view_no));
		job.actionDeleteJob(null);
		// Deleting only takes effect once the confirmation's positive button is clicked and the
		// looper idles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(database().getJobs(0).isEmpty());
	}

	@Test
	public void numberingAddsStartSettingToLastJobsNumber() {
		addJob(41, "A", "B");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("database_preference", dir).putString("edittext_preference_numbering", "5")
				.commit();
		newJob("Nowe", "C");
		// Last number 41 plus the start setting 5 gives 46. getJobs(0) orders by ascending number,
		// so the new job is at index 1.
		assertEquals(46, database().getJobs(0).get(1).getNumber());
		assertEquals("46/" + year, database().getJobs(0).get(1).getJobNumber());
	}

	@Test
	public void rowOpensJobThatIsEditedAndDeleted() {
		addJob(7, "Kowalski", "Wola");
		GeoGpsActivity main = Robolectric.buildActivity(GeoGpsActivity.class).setup().get();
		ListView list = ((MyJobListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.myjob_list)).getListView();
		shadowOf(list).performItemClick(0);
		MyJobDetailActivity job = Robolectric.buildActivity(MyJobDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The label has two spaces after the colon and ends with the creation date. Opening the
		// job also creates its folder zal/7-<year>.
		assertEquals("Nr zlecenia:  7/" + year + " z " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				text(job, R.id.view_no));
		assertEquals("Nazwa: Kowalski", text(job, R.id.view_name));
		assertEquals("Lokalizacja: Wola", text(job, R.id.view_location));
		assertEquals("Opis: Opis Kowalski", text(job, R.id.view_description));
		assertTrue(new File(dir + "zal/7-" + year).isDirectory());

		job.actionEditJob(null);
		assertEquals(View.VISIBLE, job.findViewById(R.id.edit_name).getVisibility());
		((TextView) job.findViewById(R.id.edit_location)).setText("Bemowo");
		job.actionViewJob(null);
		// Id 1 is the first row inserted into a fresh database.
		assertEquals("Bemowo", database().getJob(1).getLocation());
		assertEquals("Lokalizacja: Bemowo", text(job, R.id.view_location));

		job.actionDeleteJob(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(database().getJobs(0).isEmpty());
		assertFalse(new File(dir + "zal/7-" + year).exists());
		// After the delete, saving the reopened form has no row to write and shows "Błąd zapisu
		// zlecenia".
		job.actionEditJob(null);
		job.actionViewJob(null);
		assertTrue(ShadowToast.showedToast("Błąd zapisu zlecenia"));
	}

	@Test
	public void searchRefreshReverseAndSortByLocation() {
		addJob(1, "Kowalski", "Wola");
		addJob(2, "Nowak", "Bemowo");
		addJob(3, "Kowalczyk", "Ursus");
		ActivityController<GeoGpsActivity> main = Robolectric.buildActivity(GeoGpsActivity.class).setup();
		// The search is case-insensitive, matching "Kowal" in two names; results come in
		// descending job number.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kowal"));
		assertEquals(List.of("Kowalczyk", "Kowalski"), rows(main.get(), R.id.name));
		shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
		// Refresh drops the search and shows every job, again in descending number: 3, 2, 1.
		assertEquals(List.of("Kowalczyk", "Nowak", "Kowalski"), rows(main.get(), R.id.name));
		shadowOf(main.get()).clickMenuItem(R.id.action_settings_sort_nowork);
		assertEquals(List.of("Kowalski", "Nowak", "Kowalczyk"), rows(main.get(), R.id.name));
		shadowOf(main.get()).clickMenuItem(R.id.action_settings_sort_location);
		// Sorting by location gives Bemowo, Ursus, Wola.
		assertEquals(List.of("Nowak", "Kowalczyk", "Kowalski"), rows(main.get(), R.id.name));
	}

	@Test
	public void searchBindsQueryAndOrdersByMethod() {
		addJob(1, "O'Neil", "Zabrze");
		addJob(2, "Działka 100%", "Opole");
		addJob(3, "Mapa", "Albin");
		GeoGpsDatabase database = database();
		// An apostrophe and a percent sign are matched as literal text. Since every job number
		// contains 0, only a literal "0%" yields one hit.
		assertEquals("O'Neil", database.searchJobs(0, "'").get(0).getName());
		assertEquals(1, database.searchJobs(0, "'").size());
		assertEquals(1, database.searchJobs(0, "0%").size());
		// Searching also matches the job number string.
		assertEquals(3, database.searchJobs(0, "3/" + year).get(0).getNumber());
		assertArrayEquals(new int[] { 1, 2, 3 }, numbers(database.getJobs(0)));
		// Method 1 orders by name: Działka, Mapa, O'Neil gives 2, 3, 1. Method 2 gives 3, 2, 1,
		// which here is both location order and descending number.
		assertArrayEquals(new int[] { 2, 3, 1 }, numbers(database.getJobs(1)));
		assertArrayEquals(new int[] { 3, 2, 1 }, numbers(database.getJobs(2)));
		// "z" matches Działka and Zabrze, and the two hits come in name order.
		assertArrayEquals(new int[] { 2, 1 }, numbers(database.searchJobs(1, "z")));
	}

	private static int[] numbers(List<Job> jobs) {
		int[] numbers = new int[jobs.size()];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = jobs.get(i).getNumber();
		return numbers;
	}

	@Test
	public void backupAndBackupWithDelete() throws Exception {
		addJob(1, "Kowalski", "Wola");
		ActivityController<GeoGpsActivity> main = Robolectric.buildActivity(GeoGpsActivity.class).setup();
		// An attachment folder is made so the later move into zal_backup can be checked.
		new File(dir + "zal/1-" + year).mkdirs();
		byte[] bytes = Files.readAllBytes(new File(dir + "geogps.db").toPath());
		shadowOf(main.get()).clickMenuItem(R.id.action_settings_backup);
		// A backup is named Geogps_ plus a four-digit year and four two-digit fields, and it must
		// be byte-identical to the database.
		File[] backups = new File(dir).listFiles((d, name) -> name.matches("Geogps_\\d{4}(-\\d\\d){4}\\.db"));
		assertEquals(1, backups.length);
		assertArrayEquals(bytes, Files.readAllBytes(backups[0].toPath()));

		// The first backup is removed so that the listing after the delete finds only the one made
		// by it.
		backups[0].delete();
		shadowOf(main.get()).clickMenuItem(R.id.action_settings_delete_db);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		backups = new File(dir).listFiles((d, name) -> name.startsWith("Geogps_"));
		// Deleting the database first backs it up, then empties the table and the list. It moves
		// zal to zal_backup_<stamp> with its job folders and leaves zal empty.
		assertArrayEquals(bytes, Files.readAllBytes(backups[0].toPath()));
		assertTrue(database().getJobs(0).isEmpty());
		assertEquals(List.of(), rows(main.get(), R.id.name));
		File[] moved = new File(dir).listFiles((d, name) -> name.matches("zal_backup_\\d{4}(-\\d\\d){4}"));
		assertTrue(new File(moved[0], "1-" + year).isDirectory());
		assertEquals(0, new File(dir + "zal").list().length);
	}
}
