/* Stand-in for Google Mobile Ads' interstitial: ads are not rebuilt here, it loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * Fetches nothing, unlike the real interstitial.
	 */
	public void loadAd(AdRequest request) {
	}

	public void show() {
	}
}
