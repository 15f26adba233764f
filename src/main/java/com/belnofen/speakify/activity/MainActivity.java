package com.belnofen.speakify.activity;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.belnofen.speakify.AdHelper;
import com.belnofen.speakify.R;
import app.speech.SettingsStore;

public class MainActivity extends AppCompatActivity {

	// Ad on screen
	private AdView adView;
	
	/**
	 * Removes old keys on every launch. It also turns caller ID off when either phone-state or
	 * contacts permission is missing, because the feature needs both.
	 */
	private void cleanUpPreferences() {
		// remove these stored preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("fragment_select_apps");
		edit.remove("checkBox_headset");
		edit.commit();

		/* if the user has denied us caller ID permission
		 * then the preference must be disabled
		 */
		if (SettingsStore.isCheckBoxCallerId(this)) {
			// Both permissions are required, so losing either one disables the preference.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				PreferenceManager
						.getDefaultSharedPreferences(this)
						.edit().putBoolean("checkBox_caller_id", false)
						.commit();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		PreferencesFragment fragment = new PreferencesFragment();
		fragmentTransaction.replace(R.id.linear_layout_pref, fragment);
		// The commit is asynchronous, so the fragment may still show a caller ID value read before
		// it was cleared below.
		fragmentTransaction.commit();

		cleanUpPreferences();

		/**
		 * Ads
		 */
		adView = this.findViewById(R.id.adView_Main);
		AdHelper.loadAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		// The ad is paused before the activity, and resumed after it in onResume.
		adView.pause();
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuHandler.onOptionsItemSelected(getApplicationContext(), item);
	}
}
