// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: not the real SDK;
// full-screen ad callbacks, no-ops unless overridden.
package com.google.android.gms.ads

/**
 * Lacks the SDK's onAdClicked and onAdImpression.
 */
abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}
