package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's interstitial, which no registry here serves: ad services are not
 * rebuilt, so it never loads an ad, never calls its listener and has nothing to show.
 */
public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		// This is always false, unlike the real ad once loaded.
		return false;
	}

	public void show() {
	}
}
