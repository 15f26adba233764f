package com.belnofen.speakify.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.belnofen.speakify.AdHelper;
import com.belnofen.speakify.R;

/**
 * Only shows the tips layout. Its ad follows the activity lifecycle through pause, resume and
 * destroy.
 */
public class TipsActivity extends AppCompatActivity {

	//Ads
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips);
		
		/**
		 * Ads
		 */
		adView = this.findViewById(R.id.adView_Tips);
		AdHelper.loadAd(adView);
	}
	
	/** Called when leaving the activity */
	@Override
	public void onPause() {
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
}
