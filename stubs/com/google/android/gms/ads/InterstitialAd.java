// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: an ad loads at once, and
// showing it counts as shown and dismissed at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		// The listener is called before loadAd returns; the library loads asynchronously.
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		listener.onAdClosed();
	}
}
