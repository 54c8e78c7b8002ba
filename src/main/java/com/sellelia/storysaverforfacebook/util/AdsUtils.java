/*
 * Starts loading a banner into the given view, using a default ad request that carries no options.
 */
package com.sellelia.storysaverforfacebook.util;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdsUtils {

    public static void showGoogleBannerAd(Activity activity, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
