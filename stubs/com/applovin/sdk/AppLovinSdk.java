/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt): starts nothing, logs the call. */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
	public static void initializeSdk(Context context) {
		Log.i("AppLovin", "initializeSdk");
	}
}
