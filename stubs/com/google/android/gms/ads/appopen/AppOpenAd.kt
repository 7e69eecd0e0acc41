// Stand-in for the Google Mobile Ads SDK's AppOpenAd: not the real SDK; serves no real ads. A
// load succeeds for a non-blank unit id; show opens a plain full-screen dialog.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.FullScreenStandInAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandInAds

class AppOpenAd private constructor() {
    private val standIn = FullScreenStandInAd()

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        standIn.callback = callback
    }

    fun show(activity: Activity) = standIn.show(activity)

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        @JvmStatic
        @Suppress("UNUSED_PARAMETER") // no ad server reads the request; the dialog fills any orientation
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) {
            StandInAds.load(adUnitId,
                onLoaded = { callback.onAdLoaded(AppOpenAd()) },
                onFailed = { callback.onAdFailedToLoad(it) })
        }
    }
}
