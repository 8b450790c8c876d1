/*
 * Settings screen built from the pref_screen XML; on create it fills in the app version summary
 * and whether a Facebook session is open. It extends PreferenceActivity rather than BaseActivity,
 * so it skips the shared utility setup and the analytics view.
 */
package com.welvabex.tebak;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.facebook.Session;

public class SettingActivity extends PreferenceActivity {

	private String version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		addPreferencesFromResource(R.xml.pref_screen);
		setSummary();
	}

	private void setSummary() {
		try {
			// If the package lookup fails, the version summary is left unset but the Facebook
			// summary is still written.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			getPreferenceScreen().findPreference("prefVersion").setSummary(
					version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Preference fbPreference = getPreferenceManager().findPreference("prefFB");
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			fbPreference.setSummary("connected");
		else
			fbPreference.setSummary("not connected");
	}
}
