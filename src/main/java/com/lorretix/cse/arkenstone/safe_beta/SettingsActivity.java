/*
 * Shows the settings screen built from the settings XML, minus the instructions entry, and reacts
 * to preference edits while it is visible. A change to server_url is rewritten to end in a slash.
 * After any change, the server URL is set up again, PrefsManager.removePref is called with null
 * and the organisations are reloaded.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		if(AppUtils.isTablet())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);

		// Replaces the activity's content view with the fragment instead of inflating a layout.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		@Override
		public final void onCreate(Bundle bundle)
		{
			super.onCreate(bundle);
			addPreferencesFromResource(R.xml.settings);

			getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("pref_show_instructions"));
		}

		@Override
		public final void onPause()
		{
			super.onPause();

			// Paired with registration in onResume, so edits are handled only while the fragment
			// is in the foreground.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public final void onResume()
		{
			super.onResume();

			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
		{
			if(s.equals("server_url"))
			{
				String baseUrl = sharedPreferences.getString(s, AppConstants.baseUrl);
				// A value ending in api becomes api/, so paths can be appended directly. Writing
				// it back fires this listener again, but the value then already ends in a slash
				// and stays as is.
				if(!baseUrl.endsWith("/"))
					baseUrl = baseUrl + "/";

				sharedPreferences.edit().putString(s, baseUrl).apply();
			}

			if(s.equals("persistent_mode"))
			{
				boolean isPersistent = sharedPreferences.getBoolean(s, false);
				sharedPreferences.edit().putBoolean(s, isPersistent).apply();
			}

			// Runs for every changed key, not only the two handled above.
			HttpClient.initServerUrl(getActivity());
			PrefsManager.removePref(null);
			LoginActivity.reloadOrganizations();
		}
	}
}
