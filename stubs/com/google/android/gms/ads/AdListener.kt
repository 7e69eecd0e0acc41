// Stand-in for the Google Mobile Ads SDK's AdListener: not the real SDK; banner load callbacks,
// no-ops unless overridden.
package com.google.android.gms.ads

/**
 * Lacks the SDK's click, open, close and impression callbacks.
 */
abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdLoaded() {}
}
