/*
 * The job screen's FTP connection over commons-net: connect and log in, then folder, list,
 * upload, download and delete calls on absolute server paths. Each failure is logged and
 * answered with false or null, so the callers' threads go on.
 */
package eu.belnelio.ftp;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FtpClient {

	private FTPClient client = new FTPClient();

	// Connects with UTF-8 names, logs in and sets passive mode and binary transfers, then enters
	// the folder.
	public boolean connect(String server, String user, String password, int port, String folder) {
		try {
			client.setControlEncoding("UTF-8");
			client.setConnectTimeout(5000);
			client.connect(server, port);
			boolean result = client.login(user, password);
			client.enterLocalPassiveMode();
			result = result && client.setFileType(FTP.BINARY_FILE_TYPE);
			client.changeWorkingDirectory(folder);
			return result;
		} catch (Exception e) {
			Log.d("FtpClient", "Connection failed: " + e);
			return false;
		}
	}

	public boolean makeDirectory(String dir) {
		try {
			return client.makeDirectory(dir);
		} catch (Exception e) {
			Log.d("FtpClient", "Make directory failed: " + e);
			return false;
		}
	}

	public boolean changeDirectory(String dir) {
		try {
			return client.changeWorkingDirectory(dir);
		} catch (Exception e) {
			Log.d("FtpClient", "Change directory failed: " + e);
			return false;
		}
	}

	public void checkDirectory() {
		try {
			Log.d("FtpClient", "Directory: " + client.printWorkingDirectory());
		} catch (Exception e) {
			Log.d("FtpClient", "Check directory failed: " + e);
		}
	}

	// Names of the plain files in dir; null when it can't be listed.
	public List<String> listFiles(String dir) {
		try {
			FTPFile[] files = client.listFiles(dir);
			List<String> names = new ArrayList<String>();
			for (FTPFile file : files) {
				if (file.isFile())
					names.add(file.getName());
			}
			return names;
		} catch (Exception e) {
			Log.d("FtpClient", "List failed: " + e);
			return null;
		}
	}

	public boolean uploadFile(String localPath, String fileName, String remoteDir) {
		try {
			InputStream in = new FileInputStream(localPath);
			boolean result = client.storeFile(remoteDir + fileName, in);
			in.close();
			return result;
		} catch (Exception e) {
			Log.d("FtpClient", "Upload failed: " + e);
			return false;
		}
	}

	public boolean downloadFile(String remotePath, String localPath) {
		try {
			OutputStream out = new FileOutputStream(localPath);
			boolean result = client.retrieveFile(remotePath, out);
			out.close();
			return result;
		} catch (Exception e) {
			Log.d("FtpClient", "Download failed: " + e);
			return false;
		}
	}

	public boolean deleteFile(String path) {
		try {
			return client.deleteFile(path);
		} catch (Exception e) {
			Log.d("FtpClient", "Delete failed: " + e);
			return false;
		}
	}

	public boolean removeDirectory(String dir) {
		try {
			return client.removeDirectory(dir);
		} catch (Exception e) {
			Log.d("FtpClient", "Remove directory failed: " + e);
			return false;
		}
	}

	public void disconnect() {
		try {
			client.logout();
			client.disconnect();
		} catch (Exception e) {
			Log.d("FtpClient", "Disconnect failed: " + e);
		}
	}
}
