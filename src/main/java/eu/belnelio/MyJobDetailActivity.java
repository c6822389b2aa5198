/*
 * Shows one job's details through a JobDetailFragment and acts on the files in that job's
 * attachment folder: it takes camera photos, renames, deletes, views and mails attachments, and
 * syncs them with an FTP server. onCreate reads the FTP settings into static fields, starts a
 * background connection probe that sets ftpAvailable, and attaches or recovers the fragment. Each
 * sync method first works out remoteDir and localDir on the UI thread, then starts a new thread
 * that connects, ensures the remote folder exists, and uploads, downloads or deletes. Those
 * threads and the UI thread share the ftp, remoteDir, localDir, localFiles and remoteFiles fields
 * without locking. Button handlers are bound by name from the layout, and the buttons shown switch
 * between a view mode and an edit mode.
 */
package eu.belnelio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import eu.belnelio.ftp.FtpClient;
import eu.belnelio.geoid.Geoid2011;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the fragment and starts every FTP task; each task gets a new thread that
 * overwrites the shared ftp field with its own client.
 */
public class MyJobDetailActivity extends FragmentActivity {

	/**
	 * Fragment holding the current job, its edit fields and the attachment list; set in onCreate,
	 * and nearly every action reads it.
	 */
	private JobDetailFragment jobFragment;	
	/**
	 * Client of the most recent FTP thread; each thread replaces it, so two tasks running at once
	 * write to the same field.
	 */
	private FtpClient ftp = null;

	/**
	 * Snapshot of the local attachment names, taken on the UI thread before an upload thread
	 * starts and read by that thread.
	 */
	private List<String> localFiles = null;
	/**
	 * Names listed in the remote job folder; written by the worker threads and read by their
	 * download loops.
	 */
	private List<String> remoteFiles = null;

	/**
	 * Connection settings loaded from shared preferences in onCreate; they are static, so every
	 * instance of this activity sees the last values loaded.
	 */
	private static String ftpServer;
	private static String ftpUser;
	private static String ftpPassword;
	private static String ftpFolder;

	/**
	 * Remote and local folders of the current job, recomputed by each FTP method before its thread
	 * starts; remoteDir always ends with "/" because ftpFolder does.
	 */
	private String remoteDir = "";
	private String localDir = "";

	/**
	 * Default shared preferences, source of the four ftp_preference_* values.
	 */
	private SharedPreferences sp;

	/**
	 * Set by the checkFtpConnection thread after onCreate; until that connect attempt ends it
	 * stays false, so actionFTP and actionDelete treat the server as unreachable.
	 */
	private boolean ftpAvailable;


	
	/**
	 * Finds the MIME type from the text after the last dot, e.g. ".../photo.jpg" gives ".jpg" and
	 * then the MIME map's entry for "jpg". With no dot, lastIndexOf returns -1 and Math.max makes
	 * it 0, so the whole path is passed on; the result is null when the map has no entry.
	 */
	private static String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(Math.max(url.lastIndexOf("."), 0)));
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(extension);
		return type;
	}

	/**
	 * Tells whether dir/name, once "..", "." and links are resolved, still lies under dir. With
	 * dir "/sdcard/job", the name "a.jpg" resolves to "/sdcard/job/a.jpg" and passes, while "../x"
	 * resolves to "/sdcard/x" and fails.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			File base = new File(dir + "/").getCanonicalFile();
			File target = new File(dir + "/" + name).getCanonicalFile();
			String basePath = base.getPath();
			// A trailing separator is added so a sibling such as "/sdcard/jobX/a" does not count
			// as inside "/sdcard/job" by a plain prefix match.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			// If either path cannot be resolved the name is rejected, so the download loops skip
			// it.
			return false;
		}
	}

	/**
	 * Asks the server to delete the remote copy of one attachment: on a new thread it connects,
	 * ensures and enters the job folder, deletes every listed entry whose name equals filename,
	 * then calls removeDirectory on the folder and disconnects.
	 */
	private void deleteFromFtp(final String filename) {

		// The folder name comes from the saved job name with "/" replaced by "-", e.g. folder
		// "/data/" and job "A/B" give "/data/A-B/". Any exception there, such as no saved job yet,
		// falls back to the text in the name field.
		try {
			remoteDir = ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		}catch (Exception e ){
			remoteDir = ftpFolder + jobFragment.editName.getText().toString().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		} 

		
		// The network work must run off the UI thread; this method returns at once and the outcome
		// shows only in the log.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result;
				// The folder is created and entered before the result of connect is checked, so
				// these calls also run when the connection failed.
				ftp = new FtpClient();
				result = ftp.connect(ftpServer,
						ftpUser,
						ftpPassword,
						21, ftpFolder); // polacz z ftp
				ftp.makeDirectory(remoteDir); // utworz katalog
				ftp.changeDirectory(remoteDir); // wejdz w katalog
				ftp.checkDirectory();

				// Listing, deleting and disconnecting happen only after a successful connect.
				if (result) {

					List<String> listFTPfiles = ftp.listFiles(remoteDir);
					if (listFTPfiles!=null){
						Log.d("MyJobDetailActivity","Ilosc do pobrania: "+listFTPfiles.size());

						for (int i=0; i<listFTPfiles.size(); i++){
							Log.d("MyJobDetailActivity","File exist");
							
							// Only an exact match on the name is deleted; the log line after it
							// runs for every listed entry.
							if (listFTPfiles.get(i).equals(filename)){
						ftp.deleteFile(remoteDir+listFTPfiles.get(i));
							}
							
							Log.d("MyJobDetailActivity", "Delete file "+remoteDir+listFTPfiles.get(i));
						}

					}

					// The success log reflects removeDirectory, not deleteFile.
					result = ftp.removeDirectory(remoteDir);
					ftp.disconnect(); // disconect

					if (result)
						Log.d("MyJobDetailActivity", "Delete file success");
					else
						Log.d("MyJobDetailActivity", "Delete failed");
				}
			}
		});
		th.start();
	}
	
	/**
	 * Opens the image at the path, makes a mutable ARGB_8888 copy, draws the green text with a
	 * black shadow on it and writes it back over the same file as JPEG at quality 90. If the file
	 * is missing or cannot be read, the IOException is caught and only logged.
	 */
	private void drawTextAndSave(String pathOfImage) {

		try {
			FileInputStream fis = new FileInputStream(pathOfImage);
			BufferedInputStream bis = new BufferedInputStream(fis);
			// decodeStream returns an immutable bitmap; copy(..., true) gives a mutable one that a
			// Canvas can draw on.
			Bitmap bitmap = BitmapFactory.decodeStream(bis).copy(Bitmap.Config.ARGB_8888, true);
			bis.close();

			// new antialised Paint
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.FILL);
			paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
			// Text size scales with image height: a 1080-pixel-tall image gives 1080 × 0.04629 ≈
			// 50 pixels.
			paint.setTextSize(bitmap.getHeight() * 0.04629f);
			// Text starts at half the width, using integer division, on a baseline 100 pixels from
			// the top.
			canvas.drawText("Hello World", bitmap.getWidth() / 2, 100, paint);

			FileOutputStream fos = null;
			try {
				// Rewrites the source file in place; the finally block closes the stream even if
				// compress throws.
				fos = new FileOutputStream(pathOfImage);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

		} catch (IOException e) {
			// Covers failures in opening or reading the source; write errors are handled in the
			// inner try.
			e.printStackTrace();
			Log.d("MyJobDetailActivity", "Failed");
		}
	}

	
	/**
	 * Starts the camera app with a target file in the job folder; the photo comes back through
	 * request code 1, which this class does not handle, and the attachment list is reloaded in
	 * onRestart.
	 */
	private void openCamera() {

		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Does nothing when no activity on the device can handle the capture intent.
		if (intentCamera.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				// On an IOException a toast is shown and photoFile stays null, so the camera is
				// not started.
				photoFile = createImageFile();
			} catch (IOException ex) {
				Toast.makeText(this, "Error 1001", Toast.LENGTH_LONG).show();
			}

			if (photoFile != null) {
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(intentCamera, 1);

			}
		}
	}

	
	/**
	 * Holds "file:" plus the absolute path of the last image file created by createImageFile.
	 */
	private String photoUri;
		/**
		 * Builds the target image file as "<job name>_z_<timestamp>.jpg" in the job's attachment
		 * folder, e.g. "A-B_z_2020-01-31_14-05-09.jpg". It records photoUri and runs
		 * drawTextAndSave on that path before returning, which happens before the camera has
		 * written anything there.
		 */
		private File createImageFile() throws IOException {
	
			String filename;
			try {
				// Same name source and fallback to the name field as the FTP methods, with "/"
				// turned into "-" so the name stays one path segment.
				filename = jobFragment.currentJob.getName().replace('/', '-') + "_z_";
			} catch (Exception e) {
				filename = jobFragment.editName.getText().toString().replace('/', '-')
						+ "_z_";
			}
	
			try {
				// The timestamp has no characters that are illegal in file names; if formatting
				// fails the name simply has no time part.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
						Locale.getDefault());
				String time = sdf.format(Calendar.getInstance().getTime());
				filename += time;
	
			} catch (Exception e) {
	
			}
	
			// The folder is not created here; the file lands wherever the fragment's attachment
			// directory points.
			File storageDir = new File(getJobDirectory());
	
			File image = new File(storageDir, filename + ".jpg");
	
			photoUri = "file:" + image.getAbsolutePath();
	
			// Stamps the text onto the image file at this path; if the file does not exist yet,
			// the open fails and the IOException is only logged inside drawTextAndSave.
			drawTextAndSave(image.getAbsolutePath());
	
			return image;
		}
	
	/**
	 * Single accessor for the job's local attachment folder, used by the camera, rename, delete,
	 * view and mail actions.
	 */
	private String getJobDirectory() {
	
		return jobFragment.getAttachmentDir();
	}

	/**
	 * Removes the whole remote job folder on a new thread: it connects, ensures and enters the
	 * folder, deletes each listed entry, returns to ftpFolder, removes the job folder and
	 * disconnects.
	 */
	private void deleteJobFromFtp() {

		try {
			remoteDir = ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		}catch (Exception e ){
			remoteDir = ftpFolder + jobFragment.editName.getText().toString().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		} 

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result;
				ftp = new FtpClient();
				result = ftp.connect(ftpServer,
						ftpUser,
						ftpPassword,
						21, ftpFolder); // polacz z ftp
				ftp.makeDirectory(remoteDir); // utworz katalog
				ftp.changeDirectory(remoteDir); // wejdz w katalog
				ftp.checkDirectory();

				if (result) {
					
					List<String> listFTPfiles = ftp.listFiles(remoteDir);
					if (listFTPfiles!=null){
						Log.d("MyJobDetailActivity","Ilosc do pobrania: "+listFTPfiles.size());

						for (int i=0; i<listFTPfiles.size(); i++){
							Log.d("MyJobDetailActivity","File exist");

							// remoteDir already ends with "/", so the joined path has a double
							// slash before the file name.
							ftp.deleteFile(remoteDir+"/"+listFTPfiles.get(i));
						}

					}

					// Leaves the job folder before removing it, so the session is no longer inside
					// the directory it deletes.
					ftp.changeDirectory(ftpFolder); // wyjdz z katalogu
					result = ftp.removeDirectory(remoteDir);

					ftp.disconnect(); // disconect

					if (result)
						Log.d("MyJobDetailActivity", "Delete success");
					else
						Log.d("MyJobDetailActivity", "Delete failed");
				}
			}
		});
		th.start();
	}

	/**
	 * Two-phase sync on one thread: first uploads every local attachment, then reconnects and
	 * downloads every remote entry into the local folder. Files uploaded in phase one are listed
	 * and downloaded again in phase two.
	 */
	private void uploadAndDownload() {
		try {
			remoteDir = ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		}catch (Exception e ){
			remoteDir = ftpFolder + jobFragment.editName.getText().toString().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		} 
		
		// The local file list is taken on the UI thread before the thread starts, so files added
		// later are not uploaded in this run.
		localFiles = jobFragment.listFiles(getJobDirectory(), null, -1);

		// The download phase reconnects with the same client even when the upload connect failed.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result;
				ftp = new FtpClient();
				result = ftp.connect(ftpServer,
						ftpUser,
						ftpPassword,
						21, ftpFolder); // polacz z ftp
				if (result) {
					// Listed before makeDirectory, so for a new job this may list a folder that
					// does not exist yet; the download phase lists again.
					remoteFiles = ftp.listFiles(remoteDir);
					Log.d("MyJobDetailActivity","Connection Success");


					// Creates the remote job folder if needed and makes it the working folder so
					// uploads land in it.
					ftp.makeDirectory(remoteDir); // utworz katalog
					ftp.changeDirectory(remoteDir); // wejdz w katalog
					ftp.checkDirectory();

					Log.d("MyJobDetailActivity","Wysyłanie plików");
					Log.d("MyJobDetailActivity","Ilość do wysłania : "+localFiles.size());
					// Each local name is uploaded as-is into remoteDir; a failure is only logged
					// and the loop goes on to the next file.
					for (int i = 0; i < localFiles.size(); i++) {

						// utworz sciezke katalog + nazwa pliku
						String filename = localFiles.get(i);
						String filepath = localDir + "/" + filename;

						result = ftp.uploadFile(filepath, filename, remoteDir);
						Log.d("MyJobDetailActivity",filepath + " plik "+ filename+ "  w kat:  "+remoteDir);

						if (result)
							Log.d("MyJobDetailActivity", "Upload success");
						else
							Log.d("MyJobDetailActivity", "Upload failed");
					}
					Log.d("MyJobDetailActivity","Wysyłanie zakończono");

					// Closes the upload session; the download phase opens its own connection
					// below.
					ftp.disconnect();
				} else {
					Log.d("MyJobDetailActivity","Connection failed");
				}

				// *********************
				// *** Download FTP ****
				// *********************
				result = ftp.connect(ftpServer, ftpUser, ftpPassword,
						21, ftpFolder);

				if (result) {
					Log.d("MyJobDetailActivity", "Connection Success");

					// The download list comes from this second session, so it includes anything
					// just uploaded.
					remoteFiles = ftp.listFiles(remoteDir);

					ftp.makeDirectory(remoteDir); // utworz katalog
					ftp.changeDirectory(remoteDir); // wejdz w katalog
					ftp.checkDirectory();

					Log.d("MyJobDetailActivity","Pobieranie plików");
					// pobierz pliki z katalogu na serwerze do folderu lokalnego
					if (remoteFiles != null) {
						Log.d("MyJobDetailActivity","Ilosc plików do pobrania: "+remoteFiles.size());

						for (int i=0; i<remoteFiles.size(); i++){
							// Names that would resolve outside localDir, such as one containing
							// "..", are skipped, so downloads stay in the job folder.
							if (!isInsideDir(localDir, remoteFiles.get(i))) {
								Log.d("MyJobDetailActivity","Skipped file "+remoteFiles.get(i));
								continue;
							}
							Log.d("MyJobDetailActivity","File exist");
							// Each entry is saved under the same name in localDir, replacing a
							// local file of that name if the client overwrites.
							ftp.downloadFile(remoteDir+"/"+remoteFiles.get(i), localDir+"/"+remoteFiles.get(i));
						}
				

					}
					Log.d("MyJobDetailActivity", "Pobieranie zakończono");
					ftp.disconnect();
				} else {
					Log.d("MyJobDetailActivity", "Connection failed");
				}
			}
		});
		th.start();
	}

	/**
	 * Upload-only variant: connects once, ensures and enters the remote job folder and uploads
	 * each name in the snapshot of local attachments; failures are logged and do not stop the
	 * loop.
	 */
	private void uploadFiles() {

		try {
			remoteDir = ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		}catch (Exception e ){
			remoteDir = ftpFolder + jobFragment.editName.getText().toString().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		} 

		// Snapshot taken on the UI thread and read from the worker thread.
		localFiles = jobFragment.listFiles(getJobDirectory(), null, -1);


		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean result;
				ftp = new FtpClient();
				result = ftp.connect(ftpServer,
						ftpUser,
						ftpPassword,
						21, ftpFolder); // polacz z ftp
				if (result) {
					remoteFiles = ftp.listFiles(remoteDir);
					Log.d("MyJobDetailActivity","Connection Success");


					ftp.makeDirectory(remoteDir); // utworz katalog
					ftp.changeDirectory(remoteDir); // wejdz w katalog
					ftp.checkDirectory();

					Log.d("MyJobDetailActivity","Wysyłanie plików");
					Log.d("MyJobDetailActivity","Ilość do wysłania : "+localFiles.size());
					for (int i = 0; i < localFiles.size(); i++) {

						// utworz sciezke katalog + nazwa pliku
						String filename = localFiles.get(i);
						String filepath = localDir + "/" + filename;

						result = ftp.uploadFile(filepath, filename, remoteDir);
						Log.d("MyJobDetailActivity",filepath + " plik "+ filename+ "  w kat:  "+remoteDir);

						if (result)
							Log.d("MyJobDetailActivity", "Upload success");
						else
							Log.d("MyJobDetailActivity", "Upload failed");
					}
					Log.d("MyJobDetailActivity","Wysyłanie zakończono");

					ftp.disconnect();
				} else {
					Log.d("MyJobDetailActivity","Connection failed");
				}

			}
		});
		th.start();
	}

	/**
	 * Download-only variant: connects once, lists the remote job folder and copies every entry
	 * that stays inside localDir into that folder.
	 */
	private void downloadFiles() {
		try {
			remoteDir = ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		}catch (Exception e ){
			remoteDir = ftpFolder + jobFragment.editName.getText().toString().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		} 

		// Taken here but not read by this method's thread.
		localFiles = jobFragment.listFiles(getJobDirectory(), null, -1);


		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean result;
				ftp = new FtpClient();
				result = ftp.connect(ftpServer,
						ftpUser,
						ftpPassword,
						21, ftpFolder); // polacz z ftp
				if (result) {
					// Listed before the folder is created or entered; a null result skips the
					// download loop.
					remoteFiles = ftp.listFiles(remoteDir);
					Log.d("MyJobDetailActivity","Connection Success");


					ftp.makeDirectory(remoteDir); // utworz katalog
					ftp.changeDirectory(remoteDir); // wejdz w katalog
					ftp.checkDirectory();

					Log.d("MyJobDetailActivity","Pobieranie plików");
					// pobierz pliki z katalogu na serwerze do folderu lokalnego
					if (remoteFiles != null) {
						Log.d("MyJobDetailActivity","Ilosc plików do pobrania: "+remoteFiles.size());

						for (int i=0; i<remoteFiles.size(); i++){
							
							// Same path check as the other download loops: entries that escape
							// localDir are logged and skipped.
							if (!isInsideDir(localDir, remoteFiles.get(i))) {
								Log.d("MyJobDetailActivity","Skipped file "+remoteFiles.get(i));
								continue;
							}
							Log.d("MyJobDetailActivity","File exist");
								ftp.downloadFile(remoteDir+"/"+remoteFiles.get(i), localDir+"/"+remoteFiles.get(i));
						}



					}
					Log.d("MyJobDetailActivity", "Pobieranie zakończono");
					ftp.disconnect();
				} else {
					Log.d("MyJobDetailActivity", "Connection failed");
				}

			}
		});
		th.start();
	}

	/**
	 * Reverse of uploadAndDownload: downloads remote entries first, disconnects, then reconnects
	 * and uploads. Only the local snapshot taken before the thread starts is uploaded, so files
	 * just downloaded are not sent back.
	 */
	private void downloadAndUpload() {
		try {
			remoteDir = ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		}catch (Exception e ){
			remoteDir = ftpFolder + jobFragment.editName.getText().toString().replace('/', '-') + "/";
			localDir = jobFragment.getAttachmentDir();
		} 

		localFiles = jobFragment.listFiles(getJobDirectory(), null, -1);

		// Both phases run in order on this one thread; the upload phase runs even if the download
		// connection failed.
		Thread th = new Thread(new Runnable() {


			@Override
			public void run() {
				boolean result;
				ftp = new FtpClient();
				result = ftp.connect(ftpServer, ftpUser, ftpPassword,
						21, ftpFolder);

				// On a failed connect the download phase is skipped and remoteFiles keeps its
				// previous value.
				if (result) {
					remoteFiles = ftp.listFiles(remoteDir);

					Log.d("MyJobDetailActivity", "Connection Success");

					ftp.makeDirectory(remoteDir); // utworz katalog
					ftp.changeDirectory(remoteDir); // wejdz w katalog
					ftp.checkDirectory();

					Log.d("MyJobDetailActivity","Pobieranie plików");
					// pobierz pliki z katalogu na serwerze do folderu lokalnego
					if (remoteFiles != null) {
						Log.d("MyJobDetailActivity","Ilosc plików do pobrania: "+remoteFiles.size());

						for (int i=0; i<remoteFiles.size(); i++){
							
							if (!isInsideDir(localDir, remoteFiles.get(i))) {
								Log.d("MyJobDetailActivity","Skipped file "+remoteFiles.get(i));
								continue;
							}
							Log.d("MyJobDetailActivity","File exist");
								ftp.downloadFile(remoteDir+"/"+remoteFiles.get(i), localDir+"/"+remoteFiles.get(i));
						}

					}
					Log.d("MyJobDetailActivity", "Pobieranie zakończono");
					ftp.disconnect();
				} else {
					Log.d("MyJobDetailActivity", "Connection failed");
				}

				// Second connection for the upload phase, reusing the same client object.
				result = ftp.connect(ftpServer,
						ftpUser,
						ftpPassword,
						21, ftpFolder); // polacz z ftp
				if (result) {
					Log.d("MyJobDetailActivity","Connection Success");


					ftp.makeDirectory(remoteDir); // utworz katalog
					ftp.changeDirectory(remoteDir); // wejdz w katalog
					ftp.checkDirectory();

					Log.d("MyJobDetailActivity","Wysyłanie plików");
					Log.d("MyJobDetailActivity","Ilość do wysłania : "+localFiles.size());
					for (int i = 0; i < localFiles.size(); i++) {

						// utworz sciezke katalog + nazwa pliku
						String filename = localFiles.get(i);
						String filepath = localDir + "/" + filename;

						result = ftp.uploadFile(filepath, filename, remoteDir);
						Log.d("MyJobDetailActivity",filepath + " plik "+ filename+ "  w kat:  "+remoteDir);

						if (result)
							Log.d("MyJobDetailActivity", "Upload success");
						else
							Log.d("MyJobDetailActivity", "Upload failed");
					}
					Log.d("MyJobDetailActivity","Wysyłanie zakończono");

					ftp.disconnect();
				} else {
					Log.d("MyJobDetailActivity","Connection failed");
				}

			}
		});
		th.start();
	}

	/**
	 * Probes the server on a new thread and stores the outcome in ftpAvailable; it connects with
	 * "/" rather than ftpFolder, so only the server and login are tested.
	 */
	private void checkFtpConnection() {

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {

				boolean result;
				ftp = new FtpClient();
				// Port 21 is hard-coded here as in every other connect call.
				result = ftp.connect(ftpServer, ftpUser, ftpPassword,
						21, "/");
				if (result) {
					// Written from the worker thread; the UI reads it later without
					// synchronization.
					ftpAvailable = true;
					Log.d("MyJobDetailActivity", "Connectio success");
					ftp.disconnect();
				} else {
					ftpAvailable = false;
					Log.d("MyJobDetailActivity", "Connection failed");
				}
			}
		});

		th.start();
	}

	//region *** Actions ***
	
	public void actionCamera(View view) {
		// Reloads the list before and after starting the camera; startActivityForResult returns at
		// once, so the second reload runs before any photo exists and onRestart refreshes it when
		// the camera returns.
		jobFragment.loadAttachments();
		openCamera();
		jobFragment.loadAttachments();
	}
	/**
	 * Renames the selected attachment inside the job folder to the text typed in a dialog
	 * prefilled with the current name; with nothing selected a toast is shown instead.
	 */
	public void actionChange(View view) { 
		if (jobFragment.getSelectedAttachment()!=null){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText editText = new EditText(this);
			alert.setView(editText);
			editText.setText(jobFragment.getSelectedAttachment());
	
			alert.setTitle(getString(R.string.gps_64));
	
			alert.setPositiveButton(R.string.gps_change,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The selection is read again when OK is pressed, not when the dialog
							// opened.
							File from = new File(getJobDirectory(), jobFragment.getSelectedAttachment());
							File to = new File(getJobDirectory(), editText.getText().toString());
							// The rename runs only if the source exists; the boolean returned by
							// renameTo is ignored, and the list is reloaded either way.
							if (from.exists())
								from.renameTo(to);
	
							jobFragment.loadAttachments();
						}
					});
	
			alert.setNegativeButton(R.string.gps_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
	
			AlertDialog dialog = alert.create();
			dialog.show();
		}	else {
			Toast.makeText(this,getString(R.string.gps_62),Toast.LENGTH_LONG).show(); 
		}
	}
	
	public void actionCopy(View view) { 
		
		try {
			
	        Intent copyIntent = new Intent(MyJobDetailActivity.this, CopyActivity.class);
	
	        Bundle extras = new Bundle();
	        extras.putString("DIRECTORY", jobFragment.getAttachmentDir());
	        copyIntent.putExtras(extras);
	
	    	startActivity(copyIntent);
	    	
		}catch (Exception e){
			Toast.makeText(getBaseContext(),e.getMessage(),Toast.LENGTH_LONG).show(); 
		}
	}
	
	/**
	 * Deletes the selected local attachment after confirmation and, when the FTP probe succeeded,
	 * shows a second dialog offering to delete the remote copy too.
	 */
	public void actionDelete(View view) { 
	
		// Captured once so both dialogs and their callbacks use the name selected when the button
		// was pressed.
		final String filename = jobFragment.getSelectedAttachment();
		
		if (jobFragment.getSelectedAttachment()!=null){
	
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
			alert.setTitle(getString(R.string.gps_56));
			alert.setMessage(getString(R.string.gps_57) + filename
					+ getString(R.string.gps_58));
	
			alert.setPositiveButton(R.string.gps_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							try {
								// Any exception from the delete path or the reload shows the error
								// toast.
								File file = new File(getJobDirectory() + "/" + filename);
								if (jobFragment.getSelectedAttachment() != null) {
									file.delete();
									Toast.makeText(MyJobDetailActivity.this,
											getString(R.string.gps_59) + filename + getString(R.string.gps_60),
											Toast.LENGTH_LONG).show();
								}
								jobFragment.loadAttachments();
							} catch (Exception e) {
								Toast.makeText(MyJobDetailActivity.this,
										"Bład w usuwaniu pliku.",
										Toast.LENGTH_LONG).show();
							}
						}
					});
	
			alert.setNegativeButton(R.string.gps_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
	
							dialog.cancel();
						}
					});
	
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
	
			// The first dialog is already created and shown; the same builder is then given a new
			// message and buttons and a second dialog is created, so both appear at once, the FTP
			// one on top.
			if (ftpAvailable) {
	
				alert.setTitle(getString(R.string.gps_56));
	
				alert.setMessage(getString(R.string.gps_57) + filename
						+ getString(R.string.gps_61));
	
				alert.setPositiveButton(R.string.gps_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
	
									// deleteFromFtp only starts a thread, so this toast and reload
									// run right away, before the server has answered.
									deleteFromFtp(filename);
								} catch (Exception e) {
									Log.d("MyJobDetailActivity",
											"Nie usunął załącznika z serwera FTP");
								}
	
								Toast.makeText(
										MyJobDetailActivity.this,
										getString(R.string.gps_59) + filename + getString(R.string.gps_60),
										Toast.LENGTH_LONG).show();
								jobFragment.loadAttachments();
							}
						});
	
				alert.setNegativeButton(R.string.gps_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
	
								dialog.cancel();
							}
						});
	
				alertDialog = alert.create();
				alertDialog.show();
			}
		} else {
			Toast.makeText(this,getString(R.string.gps_62),Toast.LENGTH_LONG).show(); 
		}
	}
	
	/**
	 * Confirms, then deletes the job locally through the fragment, starts the remote folder
	 * removal in the background and navigates up to GeoGpsActivity.
	 */
	public void actionDeleteJob(View view) { 
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
		alert.setTitle(getString(R.string.gps_50) + getTitle());
		alert.setMessage(getString(R.string.gps_51));
	
		alert.setPositiveButton(R.string.gps_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// deleteFromFtp-style folder naming in deleteJobFromFtp reads currentJob
						// or the name field, so it is called right after the fragment's deleteJob.
						jobFragment.deleteJob();
						deleteJobFromFtp();
						NavUtils.navigateUpTo(MyJobDetailActivity.this,
								new Intent(MyJobDetailActivity.this,
										GeoGpsActivity.class));
					}
				});
	
		alert.setNegativeButton(R.string.gps_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
	
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	
	}
	
	/**
	 * Switches to edit mode: the fragment shows its edit fields, Save becomes visible, and every
	 * other action and the attachment panels are hidden until actionViewJob.
	 */
	public void actionEditJob(View view) { 
		jobFragment.showEditFields();
	
		findViewById(R.id.buttonSaveJob).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonEditJob).setVisibility(View.GONE);
		findViewById(R.id.buttonDeleteJob).setVisibility(View.GONE);
		findViewById(R.id.buttonNavigate).setVisibility(View.GONE);
		findViewById(R.id.buttonGPS).setVisibility(View.GONE);
		findViewById(R.id.Attachments).setVisibility(View.GONE);
		findViewById(R.id.AttachmentsT).setVisibility(View.GONE);
		findViewById(R.id.AttachmentsF).setVisibility(View.GONE);
	}
	
	/**
	 * Offers the FTP sync choices in a list titled with the remote job folder; each item opens a
	 * confirmation and then starts one sync method. Without a successful probe only a toast is
	 * shown.
	 */
	public void actionFTP(View view) { 
		// wybierz z listy mozliwosc
	
		if (ftpAvailable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Uses currentJob.getName() with no fallback to the name field, so a missing job makes
			// this line throw.
			builder.setTitle(getString(R.string.gps_66)+ftpFolder + jobFragment.currentJob.getName().replace('/', '-') + "/")
				.setItems(R.array.listFTP,
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog,
									int which) {
								// The 'which' argument contains the index
								// position
								// of the selected item
					
								if (which == 0) {
									// wysyla pliki do serwera
									Log.d("MyJobDetailActivity", "Wybrano 0");
					
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MyJobDetailActivity.this);
					
									builder.setMessage(getString(R.string.gps_67))
											.setPositiveButton(R.string.gps_ok,
													new DialogInterface.OnClickListener() { // WYSYLANIE
														public void onClick(
																DialogInterface dialog,
																int id) {
					
															// WYSYLANIE
															uploadFiles();
					
														}
													})
											.setNegativeButton(R.string.gps_cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															// User cancelled the
															// dialog
					
														}
													});
					
									builder.create();
					
									builder.show();
					
								} else if (which == 1) {
									Log.d("MyJobDetailActivity", "Wybrano 1");
					
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MyJobDetailActivity.this);
					
									builder.setMessage(getString(R.string.gps_67))
											.setPositiveButton(R.string.gps_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
					
															// Item 1 downloads only.
															downloadFiles();
					
														}
													})
											.setNegativeButton(R.string.gps_cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
					
														}
													});
					
									builder.create();
									builder.show();
					
								} else if (which == 2) {
									Log.d("MyJobDetailActivity", "Wybrano 2");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MyJobDetailActivity.this);
					
									builder.setMessage(getString(R.string.gps_67))
											.setPositiveButton(R.string.gps_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
					
															// Item 2 uploads first, then downloads.
															uploadAndDownload();
					
														}
													})
											.setNegativeButton(R.string.gps_cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
					
														}
													});
					
									builder.create();
									builder.show();
								} else if (which == 3) {
									Log.d("MyJobDetailActivity", "Wybrano 3");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MyJobDetailActivity.this);
					
									builder.setMessage(getString(R.string.gps_67))
											.setPositiveButton(R.string.gps_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
					
															// Item 3 downloads first, then uploads.
															downloadAndUpload();
					
														}
													})
											.setNegativeButton(R.string.gps_cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
					
														}
													});
					
									builder.create();
									builder.show();
								} else if (which == 4) {
									// Item 4 only logs the choice.
									Log.d("MyJobDetailActivity", "Wybrano 4");
									
								} 
					
							}
						});
				builder.create();
				builder.show();
		} else {
			Toast.makeText(getBaseContext(),getString(R.string.gps_65),Toast.LENGTH_LONG).show(); 
		}
	}
	
	/**
	 * Opens GPSActivity with the job's attachment folder passed as the "DIRECTORY" extra; any
	 * exception shows a toast.
	 */
	public void actionGPS(View view) { 
		
		try {
	        Intent gpsIntent = new Intent(MyJobDetailActivity.this, GPSActivity.class);
	
	        Bundle extras = new Bundle();
	        extras.putString("DIRECTORY", jobFragment.getAttachmentDir());
	        gpsIntent.putExtras(extras);
	
			startActivity(gpsIntent);
		}catch (Exception e){
			Toast.makeText(getBaseContext(),getString(R.string.gps_53),Toast.LENGTH_LONG).show(); 
		}
	
	
	}
	
	/**
	 * Opens the Geoid2011 screen with no extras.
	 */
	public void actionGeoid(View view) { 
	
		Intent geoidIntent = new Intent(MyJobDetailActivity.this, Geoid2011.class);
		startActivity(geoidIntent);
	}
	
	/**
	 * Starts turn-by-turn navigation to the job's location through a google.navigation URI; if
	 * building or launching it fails, a toast is shown.
	 */
	public void actionNavigateJob(View view) { 
		try {
			String geo = "google.navigation:q=";
			// Commas become spaces, e.g. "52.1,21.0" gives "google.navigation:q=52.1 21.0".
			geo += jobFragment.currentJob.getLocation().replace(',', ' ');
	
			startActivity(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(geo)));
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), getString(R.string.gps_52), Toast.LENGTH_LONG)
			.show();
		}
	}
	
	public void actionSendMail(View view) { 
	
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
	
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[0]);
	
		// The listing runs twice: once for this null check, then again to build the list.
		if (jobFragment.listFiles(getJobDirectory(), null, -1) != null) {
			try {
				ArrayList<String> filenameArray = jobFragment.listFiles(jobFragment.getAttachmentDir(), null, -1);
	
				ArrayList<Uri> uris = new ArrayList<Uri>();
				// convert from paths to Android friendly Parcelable Uri's
				for (int u = 0; u < filenameArray.size(); u++) {
					uris.add(Uri.fromFile(new File(jobFragment.getAttachmentDir() + "/"
							+ filenameArray.get(u))));
					// The same list object is put again on each pass, so the extra ends up holding
					// every URI added.
					i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				}
	
			} catch (Exception e) {
				// If building the list fails, the stream extra is set to null and the mail goes
				// out without attachments.
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, null);
			}
		}
	
		// Reads currentJob directly, so a missing job throws here and no mail intent is started.
		i.putExtra(
				Intent.EXTRA_SUBJECT, getString(R.string.gps_54) + " "	+ jobFragment.currentJob.getName() + " " +  getString(R.string.gps_55) + " "  + jobFragment.currentJob.getLocation());
		i.putExtra(Intent.EXTRA_TEXT, "...");
	
		startActivity(i);
	}
	
	/**
	 * Opens the selected attachment in whatever app handles its MIME type; with nothing selected a
	 * toast is shown, and any failure, such as no matching app, shows another toast.
	 */
	public void actionView(View view) { 
	
		try {
	
			if (jobFragment.getSelectedAttachment()!=null){
				// The type comes from the file extension only; a null type still leaves the intent
				// with the file URI.
				String type = getMimeType(getJobDirectory() + "/"
						+ jobFragment.getSelectedAttachment());
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(getJobDirectory() + "/"
						+ jobFragment.getSelectedAttachment())), type);
				startActivity(intent);
			} else {
				Toast.makeText(this,getString(R.string.gps_62),Toast.LENGTH_LONG).show(); 
			}
		} catch (Exception e) {
		Toast.makeText(this,getString(R.string.gps_63),Toast.LENGTH_LONG).show(); 
		}
	}
	
	/**
	 * Saves the edited job and returns to view mode, restoring the buttons and panels
	 * actionEditJob hid.
	 */
	public void actionViewJob(View view) { 
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null, so failures while hiding the keyboard are swallowed and
			// saving still goes ahead.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch (Exception e){}
		
		jobFragment.saveJob();
	
		findViewById(R.id.buttonSaveJob).setVisibility(View.GONE);
		findViewById(R.id.buttonEditJob).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonDeleteJob).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonNavigate).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonGPS).setVisibility(View.VISIBLE);
		findViewById(R.id.Attachments).setVisibility(View.VISIBLE);
		findViewById(R.id.AttachmentsT).setVisibility(View.VISIBLE);
		findViewById(R.id.AttachmentsF).setVisibility(View.VISIBLE);
	}
	//endregion

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myjob_detail);
		// A fixed title is set for every job, new or existing.
		setTitle("Nowy projekt");

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Each setting falls back to "0" when missing, so the server is never null.
		ftpServer = sp.getString("ftp_preference_server", "0");
		ftpUser = sp.getString("ftp_preference_user", "0");
		ftpPassword = sp.getString("ftp_preference_password", "0");
		ftpFolder = sp.getString("ftp_preference_folder", "0");

		// Normalises the folder to start and end with "/", e.g. "data" becomes "/data/" and the
		// default "0" becomes "/0/", so a job name can be appended directly.
		if (!ftpFolder.startsWith("/"))
			ftpFolder = "/" + ftpFolder;

		if (!ftpFolder.endsWith("/"))
			ftpFolder = ftpFolder + "/";

		// Starts the probe before the fragment exists; ftpAvailable stays false until that thread
		// finishes.
		checkFtpConnection();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// On first launch a new fragment gets the "item_id" extra; after recreation the fragment
		// restored by the system is looked up instead, so two are never added.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id",					getIntent().getStringExtra("item_id"));

			// Created and committed here, but its views exist only after the transaction runs,
			// which is why button visibility is set later in onCreateOptionsMenu.
			jobFragment = new JobDetailFragment();
			jobFragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction().add(R.id.myjob_detail_container, jobFragment)
					.commit();

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// A recreated activity gets back the fragment that the system restored.
			jobFragment = (JobDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.myjob_detail_container);
		}
	}

	private Menu menu;

	/**
	 * Inflates the action bar menu, keeps a reference to it and sets the initial button layout:
	 * Save is hidden unless the item id is "-1", which opens the screen in edit mode with the
	 * other actions hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.job_info, menu);
		this.menu = menu;

		findViewById(R.id.buttonSaveJob).setVisibility(View.GONE);

		// getExtras() must be non-null and must contain "item_id", or this line throws.
		if (getIntent().getExtras().getString("item_id")
				.equals("-1")) {
			findViewById(R.id.buttonSaveJob).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonEditJob).setVisibility(View.GONE);
			findViewById(R.id.buttonDeleteJob).setVisibility(View.GONE);
			findViewById(R.id.buttonNavigate).setVisibility(View.GONE);
			findViewById(R.id.buttonGPS).setVisibility(View.GONE);
			findViewById(R.id.Attachments).setVisibility(View.GONE);
			findViewById(R.id.AttachmentsT).setVisibility(View.GONE);
			findViewById(R.id.AttachmentsF).setVisibility(View.GONE);

			// Its return value is not used.
			getJobDirectory();

		}

		return true;
	}

	

	/**
	 * Handles the Up button by navigating to GeoGpsActivity; every other item is passed to the
	 * superclass and its result returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Up always leads to GeoGpsActivity, whichever screen started this one.
		case android.R.id.home: {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, GeoGpsActivity.class));
		}
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Runs when returning from the camera, the viewer or any other started activity, so files
	 * added or changed there appear in the list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		jobFragment.loadAttachments();
	}
}
