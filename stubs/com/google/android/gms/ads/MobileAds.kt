// Stand-in for the Google Mobile Ads SDK's MobileAds: not the real SDK; there is nothing to set
// up, so initialize only reports completion, later, on the main thread.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER") // nothing to set up
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        StandInAds.postToMain { listener.onInitializationComplete(InitializationStatus()) }
    }
}
