// Stand-in for the Google Mobile Ads SDK's AdManagerInterstitialAdLoadCallback: not the real SDK;
// interstitial load callbacks, no-ops unless overridden.
package com.google.android.gms.ads.admanager

import com.google.android.gms.ads.LoadAdError

abstract class AdManagerInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: AdManagerInterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
