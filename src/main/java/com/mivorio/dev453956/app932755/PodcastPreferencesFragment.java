/*
 * Preference screen built from R.xml.podcast_preferences that shows each list preference's chosen
 * entry as its summary. The summary is refreshed on resume and on every change while the screen is
 * visible.
 */
package com.mivorio.dev453956.app932755;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires the DEFAULT_PLAY_MODE entry in the XML to be a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes made while paused are not heard, so the summary is refreshed here before
        // listening again.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (settings != null) {
            // The listener is registered in onResume and removed in onPause, so it runs only while
            // the screen is visible.
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key that has a ListPreference on this screen gets its summary set to the new
        // entry label; other keys are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
