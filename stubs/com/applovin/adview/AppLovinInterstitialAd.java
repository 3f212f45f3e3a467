/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt): shows no ad, logs the call. */
package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

public class AppLovinInterstitialAd {
	public static void show(Activity activity) {
		Log.i("AppLovin", "interstitial");
	}
}
