/*
 * Shows one full-screen ad when opened: it sets an untitled window with the ad layout, starts the
 * AppLovin SDK, then picks at random between the AirPlay wall and an AppLovin interstitial.
 */
package com.pridaza.gear;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.snrjvu.vlzoze103716.AirPlay;

import java.util.Random;

public class ADActivity extends Activity {
	private AirPlay airPlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ad);
		AppLovinSdk.initializeSdk(this);
		airPlay = new AirPlay(this, null, false);

		// nextInt(3) yields 0, 1 or 2, so the AirPlay wall appears about one time in three and
		// AppLovin about two in three.
		int ran = new Random().nextInt(3);
		// ran为0载入S&W，其他则为applovin
		if (ran == 0) {
			if (airPlay != null)
				airPlay.startSmartWallAd();
		} else {
			AppLovinInterstitialAd.show(this);
		}
	}
}
