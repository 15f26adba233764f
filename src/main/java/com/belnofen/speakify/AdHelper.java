/*
 * Starts loading an ad into the given AdView with a plain request that adds no extras.
 */
package com.belnofen.speakify;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {
    public static void loadAd(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
