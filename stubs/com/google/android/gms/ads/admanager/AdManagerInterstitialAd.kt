// Stand-in for the Google Mobile Ads SDK's AdManagerInterstitialAd: not the real SDK; serves no
// real ads. A load succeeds for a non-blank unit id; show opens a plain full-screen dialog.
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.FullScreenStandInAd
import com.google.android.gms.ads.StandInAds

class AdManagerInterstitialAd private constructor() {
    private val standIn = FullScreenStandInAd()

    var fullScreenContentCallback: FullScreenContentCallback?
        get() = standIn.callback
        set(value) {
            standIn.callback = value
        }

    fun show(activity: Activity) = standIn.show(activity)

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER") // no ad server reads the request
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: AdManagerInterstitialAdLoadCallback) {
            StandInAds.load(adUnitId,
                onLoaded = { callback.onAdLoaded(AdManagerInterstitialAd()) },
                onFailed = { callback.onAdFailedToLoad(it) })
        }
    }
}
