/* Stand-in for the AirPlay ad SDK (an ad service, not rebuilt): shows no ad, logs the call. */
package com.snrjvu.vlzoze103716;

import android.app.Activity;
import android.util.Log;

public class AirPlay {
	public AirPlay(Activity activity, Object listener, boolean caching) {
	}

	public void startSmartWallAd() {
		Log.i("AirPlay", "smart wall");
	}
}
