/*
 * Settings screen: the storage folder, job numbering and order, coordinate system, map type and
 * the FTP server, all kept in the default shared preferences that the other screens read.
 */
package eu.belnelio;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SetPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
