package com.mivorio.dev453956.app932755;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen for podcast settings. It listens for preference changes only between onResume
 * and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, otherwise it throws. onResume relies on the DEFAULT_PLAY_MODE
     * lookup at the end finding a ListPreference.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        // Installs the inflated screen and schedules binding when it changed
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
        final PreferenceManager _this = this.a_4;
        if (preferenceScreen != _this.c) {
            if (_this.c != null) {
                _this.c.l();
            }
            _this.c = preferenceScreen;
        } else {
            preferenceScreen = null;
        }
        if (preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Unregistered here and registered in onResume; the two calls must stay paired so the
        // listener is not leaked or added twice.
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
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only ListPreference keys are handled; changes to other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
