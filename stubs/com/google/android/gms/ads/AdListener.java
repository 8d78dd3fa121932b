package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's listener, which no registry here serves: ad services are not
 * rebuilt, and the stand-in ads never call it.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
