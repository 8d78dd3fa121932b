package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads library's banner, which no registry here serves: ad services are not
 * rebuilt, so it never fills an ad and never calls its listener.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * This loads nothing, unlike the real banner.
	 */
	public void loadAd(AdRequest request) {
	}
}
