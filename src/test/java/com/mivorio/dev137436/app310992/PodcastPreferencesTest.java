/*
 * Opens PodcastPreferences as an activity, finds its preference fragment in the
 * podcast_pref_content container and changes the DEFAULT_PLAY_MODE list preference. Each value is
 * checked both as the summary shown and as the PlaybackSource that getDefaultPlayMode reads back.
 * Tapping home must finish the screen.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The podcast preferences screen opened from its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void choosingThePlayModeShowsItAndIsReadBack() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals("Preferences", screen.getSupportActionBar().getTitle());
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// With nothing stored the mode shows as Stream.
		assertEquals("Stream", mode.getSummary());
		assertEquals(PlaybackSource.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// setValue stores the value, so getDefaultPlayMode sees DOWNLOAD at once.
		mode.setValue("DOWNLOAD");
		assertEquals("Download and play", mode.getSummary());
		assertEquals(PlaybackSource.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		// The home button finishes the activity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
