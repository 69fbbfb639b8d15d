/*
 * Hosts the preferences screen: onCreate swaps a PodcastPreferencesFragment into the content
 * container, makes the layout's toolbar the action bar with an Up arrow that closes the activity,
 * and onStop reports the stop to AdHelper. The static getDefaultPlayMode lets other code read the
 * play mode chosen on that screen without opening it.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the same "DEFAULT_PLAY_MODE" key the preferences screen edits. Falls back to STREAM
     * only when no preferences are available. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaybackSource name.
     */
    public static PlaybackSource getDefaultPlayMode(Context context) {
        PlaybackSource defaultPlayMode = PlaybackSource.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // A missing key also yields STREAM, because STREAM's name is the default passed to
            // getString.
            defaultPlayMode =
                    PlaybackSource.valueOf(
                            prefs.getString(
                                    "DEFAULT_PLAY_MODE",
                                    PlaybackSource.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        // replace drops any fragment already in podcast_pref_content before adding the new one.
        fragTransaction.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
        fragTransaction.commit();

        toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout has one; otherwise
        // getSupportActionBar returns whatever bar the theme gives, or null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shown here reaches onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this activity and returns to whichever screen started it; the item still
            // goes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }
}
