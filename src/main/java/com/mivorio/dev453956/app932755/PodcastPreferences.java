/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up arrow, and
 * exposes the default play mode that the fragment edits.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE, the key the fragment's list edits, and falls back to STREAM when it
     * is unset. The stored value goes through PlayMode.valueOf, so the list values must be
     * PlayMode names.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode play_mode = PlayMode.STREAM;

        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            play_mode = PlayMode.valueOf(
                    settings.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return play_mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Using replace rather than add keeps a single fragment in the container even when the
        // activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onStop(this);
    }

}
