/* Stand-in for Google Mobile Ads' listener: ads are not rebuilt here, so it is never called. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
