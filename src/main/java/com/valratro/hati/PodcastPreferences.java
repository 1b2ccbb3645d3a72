/*
 * Shows the preference screen from R.xml.podcast_prefs and keeps each list preference's summary
 * showing its chosen entry. onResume sets the play-mode summary and registers for changes, onPause
 * unregisters, and onSharedPreferenceChanged refreshes the summary of the list preference that
 * changed. The static getDefaultPlayMode reads the same stored setting for other components.
 */
package com.valratro.hati;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Reads DEFAULT_PLAY_MODE from the default preferences and falls back to STREAM; the stored
	 * string must be a PlayerType name, or valueOf throws IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayMode(Context caller) {
		PlayerType result = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller);
		if (prefs != null) {
			String playMode = prefs.getString(
					"DEFAULT_PLAY_MODE", 
					PlayerType.STREAM.name());
			result = PlayerType.valueOf(playMode);
		}		
		return result;
	}  // getDefaultPlayMode()
	
	private ListPreference playModePref;

	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, null);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}  // actionBar

		// Kept so onResume can set its summary; the key is the same one getDefaultPlayMode reads.
		playModePref = (ListPreference)getPreferenceScreen().findPreference(
				"DEFAULT_PLAY_MODE");
		
	}  // onCreate()

	@Override protected void onResume() {
		super.onResume();
		
		// Update the summary with the current default play mode setting
		playModePref.setSummary(playModePref.getEntry().toString());
		
		// Register this class as a preference change listener so summary text
		// can be updated
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			// Registration here is paired with unregistration in onPause, so summaries update only
			// while the screen is in the foreground.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		
	}  // onResume()

	@Override protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}  // onPause()

	@SuppressWarnings("deprecation")
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		Preference preference = findPreference(key);
		// Keys that are not list preferences on this screen are ignored, since findPreference then
		// gives another type or null and instanceof fails.
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference)preference;
			preference.setSummary(listPref.getEntry());
		}
	}  // onSharedPreferenceChanged()

	@Override protected void onStart() {
		super.onStart();
	}  // onStart()
	
	@Override protected void onStop() {
		super.onStop();
		
		ActivityLifecycleHelper.onStop(this);
		
	}  // onStop()

}  // class PodcastPreferences
