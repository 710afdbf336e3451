/*
 * Preference screen built from an XML resource that keeps the summary of each list preference
 * equal to its chosen entry. The play-mode summary is set on resume, and later changes arrive
 * through the shared-preference listener, which is registered in onResume and removed in onPause,
 * so updates happen only while the fragment is visible.
 */
package com.mivorio.dev22397.app218710;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePref;

	@Override
	public void onResume() {
		super.onResume();

		// playModePref is found in onCreatePreferences, which runs before onResume.
		playModePref.setSummary(playModePref.getEntry().toString());

		// Listen for preference changes
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for preference changes
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Specify the preferences for this fragment from a preferences resource.
		addPreferencesFromResource(R.xml.podcast_preferences);

		playModePref = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys not shown on this screen give null, which fails the instanceof test and is ignored.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
