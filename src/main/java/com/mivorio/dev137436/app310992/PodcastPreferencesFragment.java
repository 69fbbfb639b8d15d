/*
 * Shows the preference items from podcast_preferences and keeps the summary of each list
 * preference set to the label of its chosen value. The play mode summary is set on every resume,
 * and while resumed a listener on the default shared preferences updates the summary of any list
 * preference that changes.
 */
package com.mivorio.dev137436.app310992;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePref =
                (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            // Paired with the registration in onResume, so no callbacks arrive while the fragment
            // is paused.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume because changes made while the listener was unregistered never
        // reached onSharedPreferenceChanged.
        playModePref.setSummary(playModePref.getEntry().toString());

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPrefs,
            String key) {
        Preference pref = findPreference(key);
        // findPreference gives null for keys not on this screen, and the instanceof check skips
        // them.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry gives the readable label for the stored value, not the value itself.
            pref.setSummary(listPref.getEntry());
        }
    }
}
