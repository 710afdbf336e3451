package com.mivorio.dev22397.app218710;

import android.content.SharedPreferences;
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

		playModePref.a((CharSequence) playModePref.f().toString());

		// Listen for preference changes
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and removed in onPause, so changes are handled only while this screen is
		// in the foreground.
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

	/**
	 * Must run after super.onCreate; if a_4 is still null it throws.
	 */
	@Override
	public final void a() {
		// Specify the preferences for this fragment from a preferences resource.
		if (this.a_4 == null)
			throw new RuntimeException(
					"This should be called after super.onCreate.");

		PreferenceScreen mPreferenceScreen = this.a_4.a(
				d_3, b());
		PreferenceManager preferenceManager = this.a_4;
		boolean result = false;
		// The screen is swapped only when it differs from the current one. Only then is the flag
		// set and message 1 posted.
		if (mPreferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = mPreferenceScreen;
			result = true;
		}
		if (result && mPreferenceScreen != null) {
			b = true;
			// hasMessages keeps at most one message 1 waiting in the queue.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		playModePref = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference pref = a(key);

		// Only list preferences are handled. A key with no preference gives null, which fails
		// instanceof and is ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
