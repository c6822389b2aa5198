/*
 * Lets the user pick a file with the system content picker and copies it into the directory given
 * in the launching intent's DIRECTORY extra. onCreate reads that extra and starts the picker with
 * request code 1. onActivityResult takes the last path segment as the file name, copies the file
 * through copyFile and reports the outcome in toasts.
 */
package eu.belnelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyActivity extends Activity {

	private String path;
	private String directory = "";
	private Bundle extras = null;

	/**
	 * Copies the whole source through a buffer, so a stream with no size, such as a provider's
	 * pipe, is copied too; FileOutputStream opens the destination truncated, so an existing file
	 * of that name is overwritten. Both streams are closed, also when the copy fails.
	 */
	public static void copyFile(InputStream inStream, File dst) throws IOException {
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = inStream.read(buffer)) > 0)
				outStream.write(buffer, 0, length);
		} finally {
			inStream.close();
			if (outStream != null)
				outStream.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				path = data.getData().getPath();

				Toast.makeText(this, getString(R.string.gps_27) + path, Toast.LENGTH_LONG).show();
				// The name is everything after the last slash, e.g. for /sdcard/a/b.txt n is 9 and
				// nazwa is b.txt; with no slash n is -1 and the whole path is used.
				int n = path.lastIndexOf("/");

				String nazwa = path.substring(n + 1);

				File dstFile = new File(directory, nazwa);
				try {
					// The picker may answer with a content:// URI, so the source is opened
					// through the content resolver, which also opens file:// URIs.
					copyFile(new ParcelFileDescriptor.AutoCloseInputStream(getContentResolver()
							.openFileDescriptor(data.getData(), "r")), dstFile);

					Toast.makeText(this, getString(R.string.gps_28), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.gps_29) + nazwa, Toast.LENGTH_SHORT).show();

				}

			}
			// Runs for both OK and cancelled results, so the activity closes once the picker
			// returns with code 1.
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			extras = getIntent().getExtras();
		} catch (Exception ex) {
		}
		directory = extras.getString("DIRECTORY");

		// wybor pliku
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("file/*");
		startActivityForResult(i, 1);

	}
}
