package eu.belnelio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import eu.belnelio.data.GeoGpsDatabase;
import eu.belnelio.data.model.Job;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private FtpServer server;
	private String dir;
	private File remote;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = Environment.getExternalStorageDirectory() + "/Geogps/";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("database_preference", dir).putString("ftp_preference_server", "127.0.0.1")
				.putString("ftp_preference_user", "geo").putString("ftp_preference_password", "haslo")
				.putString("ftp_preference_folder", "geogps").commit();
		remote = new File(home.getRoot(), "geogps/Dom-1");
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private void startServer() throws Exception {
		new File(home.getRoot(), "geogps").mkdir();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("geo");
		user.setPassword("haslo");
		user.setHomeDirectory(home.getRoot().getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	// Saves job number n ("n/2026", named "Dom/n") with the given attachments, opens its screen.
	private MyJobDetailActivity openJob(int n, String... files) throws Exception {
		Job job = new Job();
		job.setNumber(n);
		job.setJobNumber(n + "/2026");
		job.setName("Dom/" + n);
		File zal = new File(dir + "zal/" + n + "-2026");
		zal.mkdirs();
		GeoGpsDatabase db = new GeoGpsDatabase(RuntimeEnvironment.getApplication(), dir + "geogps.db");
		long id = db.insertJob(job);
		db.close();
		for (String f : files)
			write(new File(zal, f));
		return Robolectric.buildActivity(MyJobDetailActivity.class,
				new android.content.Intent().putExtra("item_id", "" + id)).setup().get();
	}

	private static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes(f.getName()));
	}

	private static byte[] bytes(String name) {
		return ("plik " + name + "\n\u0000\u00ff").getBytes();
	}

	// Presses FTP until the connection check has answered and the list shows.
	private AlertDialog ftpList(MyJobDetailActivity activity) throws Exception {
		for (int i = 0; i < 100 && shown() == null; i++) {
			activity.actionFTP(null);
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		return shown();
	}

	private static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void runItem(MyJobDetailActivity activity, int item) throws Exception {
		shadowOf(ftpList(activity)).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// Waits until the file holds its bytes (or, with null, is gone).
	private static boolean waitFor(File f, byte[] expected) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (expected == null ? !f.exists() : f.exists() && Arrays.equals(expected, Files.readAllBytes(f.toPath())))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void ftpButtonOffersListOnlyWhenServerAnswers() throws Exception {
		MyJobDetailActivity activity = openJob(1);
		Thread.sleep(500); // the connection check is refused
		activity.actionFTP(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.gps_65), ShadowToast.getTextOfLatestToast());

		startServer();
		AlertDialog list = ftpList(openJob(2));
		assertNotNull(list);
		assertTrue(shadowOf(list).getTitle().toString().endsWith("/geogps/Dom-2/"));
		assertEquals("Wyślij pliki", shadowOf(list).getItems()[0].toString());
	}

	@Test
	public void uploadSendsAttachments() throws Exception {
		startServer();
		runItem(openJob(1, "opis_ślady.txt", "b.jpg"), 0);
		assertTrue(waitFor(new File(remote, "opis_ślady.txt"), bytes("opis_ślady.txt")));
		assertTrue(waitFor(new File(remote, "b.jpg"), bytes("b.jpg")));
	}

	@Test
	public void downloadFetchesServerFiles() throws Exception {
		startServer();
		write(new File(remote, "c.txt"));
		runItem(openJob(1), 1);
		assertTrue(waitFor(new File(dir + "zal/1-2026/c.txt"), bytes("c.txt")));
	}

	@Test
	public void bothWaysInEitherOrder() throws Exception {
		startServer();
		for (int n = 1; n <= 2; n++) {
			File remote = new File(home.getRoot(), "geogps/Dom-" + n);
			write(new File(remote, "z" + n + ".txt"));
			runItem(openJob(n, "a" + n + ".txt"), n + 1);
			assertTrue(waitFor(new File(remote, "a" + n + ".txt"), bytes("a" + n + ".txt")));
			assertTrue(waitFor(new File(dir + "zal/" + n + "-2026/z" + n + ".txt"), bytes("z" + n + ".txt")));
		}
	}

	@Test
	public void deleteAttachmentAlsoOnServer() throws Exception {
		startServer();
		write(new File(remote, "a.txt"));
		write(new File(remote, "b.txt"));
		MyJobDetailActivity activity = openJob(1, "a.txt", "b.txt");
		ftpList(activity).dismiss(); // the connection check has answered
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerListAttachments);
		spinner.setSelection(1); // names in reverse order: b.txt, a.txt
		ShadowLooper.idleMainLooper();
		activity.actionDelete(null);
		int shown = ShadowDialog.getShownDialogs().size();
		ok((AlertDialog) ShadowDialog.getShownDialogs().get(shown - 1));
		ok((AlertDialog) ShadowDialog.getShownDialogs().get(shown - 2));
		assertFalse(new File(dir + "zal/1-2026/a.txt").exists());
		assertTrue(waitFor(new File(remote, "a.txt"), null));
		assertTrue(new File(remote, "b.txt").exists());
	}

	@Test
	public void deleteJobRemovesServerFolder() throws Exception {
		startServer();
		write(new File(remote, "a.txt"));
		write(new File(remote, "b.txt"));
		MyJobDetailActivity activity = openJob(1, "a.txt");
		ftpList(activity).dismiss(); // the connection check has answered
		activity.actionDeleteJob(null);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(waitFor(remote, null));
	}
}
