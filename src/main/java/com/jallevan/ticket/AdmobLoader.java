/*
 * Wraps Google Mobile Ads for one screen: the constructor prepares an interstitial and loads a
 * banner, and the two show methods display the interstitial later. Every request registers each
 * device ID from the testersId array as a test device. After an interstitial is closed, its
 * listener requests the next one, so a later show call can find one ready. The context passed in
 * must be an Activity, because it is cast to find the banner view and to check whether the
 * activity is destroyed.
 */
package com.jallevan.ticket;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {

	public InterstitialAd interstitial;
	/**
	 * Fixed at true, so no method returns early; set to false, every method returns at once and
	 * the interstitial field stays null.
	 */
	private static final boolean enabled = true;

	
	public AdmobLoader(final Context _act, int _adv, boolean loadOnStart) {
		if (!enabled)
			return;
		interstitial = new InterstitialAd(_act);
		interstitial.setAdUnitId(_act.getString(R.string.banner_inter));
		
		AdRequest.Builder adrb = new AdRequest.Builder();
		String [] TESTERS = _act.getResources().getStringArray(R.array.testersId);
		
		for (int i = 0; i < TESTERS.length; i++)
			adrb.addTestDevice(TESTERS[i]);
		final AdRequest adRequest = adrb.build();
		
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdClosed (){
            	// preload the next interstitial once the current one is dismissed
            	interstitial.loadAd(adRequest);
            }

        });
        interstitial.loadAd(adRequest);		
        
        // When asked, polls for the first interstitial: the first check runs after 5 s, then every
        // 2 s until one is loaded or the activity is destroyed.
        if (loadOnStart) {
			final Handler adShow = new Handler();
			Runnable runAd = new Runnable() {
				@Override
				public void run() {
					if (((Activity) _act).isDestroyed())
						return;
					if (interstitial.isLoaded())
						interstitial.show();
					else
						adShow.postDelayed(this, 2000);
				}
			};		
			adShow.postDelayed(runAd, 5000);
        }
        
		AdView adView = (AdView)((Activity) _act).findViewById(_adv);
		AdRequest.Builder adrb1 = new AdRequest.Builder();
		for (int i = 0; i < TESTERS.length; i++)
			adrb1.addTestDevice(TESTERS[i]);
		
		AdRequest adRequest1 = adrb1.build(); 
		// Any exception from the banner load is swallowed, including the NullPointerException
		// thrown when _adv names no AdView in the layout.
		try {
			adView.loadAd(adRequest1);
		}catch (Exception e) {
		}
	}
	
	
	
	public void showInterstitial() {
		if (!enabled)
			return;
		if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	

	/**
	 * The Handler is bound to the calling thread's looper, so this must be called from a thread
	 * that has one, such as the UI thread.
	 */
	public void showInterstitial(int delay) {
		if (!enabled)
			return;
		final Handler adShow = new Handler();
		Runnable runAd = new Runnable() {
			@Override
			public void run() {
				if (interstitial != null && interstitial.isLoaded())
					interstitial.show();
			}
		};
		adShow.postDelayed(runAd, delay);
	}	
	
}
