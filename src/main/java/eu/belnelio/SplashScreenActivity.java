/*
 * Shows a splash screen that first makes sure seven runtime permissions are granted, then checks a
 * license and version against a web server using the phone's device ID. checkLicense shows the
 * server's license status and opens an upgrade page when the server's version string differs from
 * the app's versionName. It then starts a thread that waits about two seconds and requests the
 * status again. On "..", "Trial" or "Blokada" it saves that value under "statusLic" and opens
 * GeoGpsActivity or a shop page. If that request throws, it decides from the saved status instead,
 * which defaults to "Blokada".
 */
package eu.belnelio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SplashScreenActivity extends Activity {
    private TextView statusView;
    /**
     * Set in checkLicense and read later by the background thread, both in the tester URL and in
     * the shop page URL.
     */
    private String deviceId;
    /**
     * Built in checkLicense; getLicenseStatus reads it, so every status request has to come after
     * checkLicense has set it.
     */
    private String testerUrl;
	/**
	 * Assigned in onCreate before requestPermissions runs, because checkLicense and its background
	 * thread both read it.
	 */
	private SharedPreferences preferences;

    private void checkLicense() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // getDeviceId needs READ_PHONE_STATE, which is why checkLicense is reached only once every
        // requested permission has been granted.
        deviceId = telephonyManager.getDeviceId();

		// Device ID and versionName go in as query parameters, so ID 123 with version 1.0 gives
		// "...tester.php?id=123&v=1.0".
		testerUrl = "http://www.vendor.example/sklep/tester.php?id=" + deviceId+"&v="+getString(R.string.versionName);
		try {
			// Each getLicenseStatus call is a separate HTTP request; the raw response body is what
			// the status view shows.
			statusView.setText(getLicenseStatus());
			if (getLicenseStatus().equals("..".trim())) {

			}
			// The server's trimmed version text must match versionName exactly, so any difference
			// at all, older or newer, opens the upgrade page.
			String xvere=get_xver();
			String face = getResources().getString(R.string.versionName);
			if (!xvere.equals(face)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/upgrade/"));
				startActivity(intent);
								   	}	
		
		} catch (Exception e) {
			// A failed request is only printed here; the splash still goes on to start the
			// background thread below.
			e.printStackTrace();
			if(preferences.getString("statusLic","Blokada").equals("..".trim())) {

			}
		}
		Thread background = new Thread () {
                    @Override
                    public void run() {
                        int delay = 0; // czas opoznienia
                        int step = 100; // czas kolejnego opoznienia
                        int max = 2000; // calkowity czas
                        // uspione krokami "step" az do czasu "max" (2s)
                        try {
                            super.run();
                            // Sleeps in 100 ms steps until 2000 ms, which is 20 sleeps before the
                            // license decision.
                            while (delay < max) {
                                sleep(step);
                                delay += step;
                            }
                        } catch (Exception e) {
                            System.out.println("EXc=" + e);
                        } finally {
						
                            // Placed in finally so the decision still runs if the sleep loop
                            // throws.
                            try {
								// Status ".." is saved so the offline branch below can later let
								// the user into GeoGpsActivity without the server.
								if (getLicenseStatus().equals("..".trim())) {
								SharedPreferences.Editor editor = preferences.edit(); 
                    			editor.putString("statusLic", "..");
								editor.commit();
									startActivity(new Intent(SplashScreenActivity.this,GeoGpsActivity.class)); 
									finish();
								}
								if (getLicenseStatus().equals("Trial".trim())) {
								SharedPreferences.Editor editor = preferences.edit(); 
                    			editor.putString("statusLic", "Trial");
								editor.commit();
									startActivity(new Intent(SplashScreenActivity.this,GeoGpsActivity.class)); 
									finish();
								}
								// A blocked device is sent to the shop page, identified there by
								// its device ID.
								if (getLicenseStatus().equals("Blokada".trim())) {
								SharedPreferences.Editor editor = preferences.edit(); 
                    			editor.putString("statusLic", "Blokada");
								editor.commit();
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/sklep/index.php?id=" + deviceId));
									startActivity(intent);
									finish();
								}
					else
					{
						// This else pairs only with the "Blokada" check, so any other response,
						// including ".." and "Trial", also reaches this finish().
						finish();
						}
								 } catch (Exception e) {
						// serwer niedostepny - decyzja wg ostatnio zapisanego statusu
						if(preferences.getString("statusLic","Blokada").equals("..".trim())) {
									startActivity(new Intent(SplashScreenActivity.this,GeoGpsActivity.class)); 
									finish();
								}
						// A saved "Trial" status with no server reply just closes the activity
						// without opening the main screen.
						if(preferences.getString("statusLic","Blokada").equals("Trial".trim())) {
									finish();
								}
						// The default "Blokada" applies when nothing has been saved yet, so a
						// first run with the server unreachable opens the shop page.
						if(preferences.getString("statusLic","Blokada").equals("Blokada".trim())) {

									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/sklep/index.php?id=" + deviceId));
									startActivity(intent);
									finish();
								}
					// Checked after the saved-status branches, and regardless of them, this fixed
					// device ID opens GeoGpsActivity.
					if("000000000000000".equals(deviceId)) {

									startActivity(new Intent(SplashScreenActivity.this,GeoGpsActivity.class)); 
									finish();
								}

                            }
                        }
                    }
                };

		// uruchomienie w tle
		background.start();
		}
        /**
         * Checks all seven permissions. If even one is missing it asks for all seven with request
         * code 1, and the answer comes to onRequestPermissionsResult. Otherwise it goes straight
         * to checkLicense.
         */
        private void requestPermissions() {
    
            int permissionsNeededForNetworkAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int permissionsNeededForStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionsNeededForStoragew = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionsNeededForLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionsNeededForInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
            int permissionsNeededForNetState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
            int permissionsNeededForlCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionsNeededForNetworkAccess != PackageManager.PERMISSION_GRANTED || 
		    permissionsNeededForStorage != PackageManager.PERMISSION_GRANTED || 
                    permissionsNeededForStoragew != PackageManager.PERMISSION_GRANTED || 
                    permissionsNeededForLocation != PackageManager.PERMISSION_GRANTED ||
                    permissionsNeededForInternet != PackageManager.PERMISSION_GRANTED || 
                    permissionsNeededForNetState != PackageManager.PERMISSION_GRANTED || 
                    permissionsNeededForlCoarseLocation != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else { checkLicense(); }                                            
        }   

        /**
         * Only request code 1 is handled. An empty result array, as when the request is
         * interrupted, or any single denial closes the activity instead of checking the license.
         */
        @Override 
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 1: {
                    if (grantResults.length > 0) {
                        boolean permissionGranted = true;
                        for (int i = 0; i < grantResults.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                            }
                        }
                        if(permissionGranted) {
						checkLicense();
                        } else { finish(); }
                    } else { finish();}
                    break;
                }
            }
        }

    /**
     * Issues a GET to testerUrl and joins the body's lines with no separator. Unlike get_xver it
     * does not trim, so the body must match a status such as "Trial" exactly.
     */
    public String getLicenseStatus() {
        try {
        BufferedReader in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            request.setURI(new URI(testerUrl));
            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } finally {

            // Covers the case where reading fails before the close in the try block, so the stream
            // is still closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through sneakyThrow as the original exception,
            // which callers catch as Exception.
            throw SplashScreenActivity.<RuntimeException>sneakyThrow(thrown);
        }
    }

	/**
	 * Same request pattern as getLicenseStatus but with a fixed URL and a trimmed result, so a
	 * trailing newline on the server does not break the version comparison.
	 */
	public String get_xver() {
        try {
        BufferedReader in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            request.setURI(new URI("http://www.vendor.example/sklep/ver/index.html"));
            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString().trim();
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        } catch (Throwable thrown) {
            throw SplashScreenActivity.<RuntimeException>sneakyThrow(thrown);
        }
    }
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		// Must come before requestPermissions, which can call checkLicense at once when every
		// permission is already granted.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        requestPermissions();
	}

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so the compiler needs no throws
        // clause. The cast is erased at run time, so the original Throwable is thrown unchanged,
        // and the caller's throw statement is never reached.
        throw (T) thrown;
    }
}
