/*
 * Shows a two-tab screen: one fragment lists apps to pick and the other lists the apps already
 * picked, with an ad banner alongside. setupTabs builds both fragments once, and replaceFragment
 * swaps those same instances into frame_container, so switching tabs reuses them rather than
 * creating new ones. selectTab maps tab positions 0 and 1 to the two fragments. The ad view
 * follows the activity's pause, resume and destroy.
 */
package com.belnofen.speakify.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.belnofen.speakify.AdHelper;
import com.belnofen.speakify.R;
import com.belnofen.speakify.fragment.AppSelectFragment;
import com.belnofen.speakify.fragment.SelectedAppsFragment;

public class SelectAppsActivity extends AppCompatActivity {

	private AppSelectFragment appsFragment;
	private SelectedAppsFragment selectedFragment;

	private TabLayout tabLayout;

	//Ads
	AdView adView;

	void selectTab(int position) {
		// Positions other than 0 and 1 leave the shown fragment as it is.
		switch (position) {
		case 0:
			replaceFragment(appsFragment);
			break;
		case 1:
			replaceFragment(selectedFragment);
			break;
		}
	}

	private void setupTabs() {
		tabLayout = findViewById(R.id.tabs);

		appsFragment = new AppSelectFragment();
		selectedFragment = new SelectedAppsFragment();

		// The first tab is added already selected, matching the fragment that onCreate shows.
		tabLayout.addTab(tabLayout.newTab().setText("Select Apps"), true);
		tabLayout.addTab(tabLayout.newTab().setText("Selected Apps"));

		setupTabListener();
	}

	private void setupTabListener() {
		tabLayout.setOnTabSelectedListener(new TabSelectListener(this));
	}

	public void replaceFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_apps);

		setupTabs();
		// Must follow setupTabs, which creates appsFragment; before that call the field is null.
		replaceFragment(appsFragment);

		/**
		 * Ads
		 */
		adView = this.findViewById(R.id.adView_SelectApps);
		AdHelper.loadAd(adView);
	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
        super.onPause();
        adView.pause();
    }
    
    /** Called when returning to the activity */
	@Override
    public void onResume() {
        super.onResume();
        adView.resume(); 
    }
    
    /** Called before the activity is destoyed */
	@Override
    public void onDestroy() {
        // The ad is torn down before the activity itself.
        adView.destroy();
        super.onDestroy();
    }
}
