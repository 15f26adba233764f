/*
 * Shows the preference screen defined in R.xml.preferences; the framework stores its values in the
 * default shared preferences.
 */
package com.belnofen.speakify.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.belnofen.speakify.R;

public class PreferencesFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate so the fragment's preference manager exists.
		addPreferencesFromResource(R.xml.preferences);
	}
}
