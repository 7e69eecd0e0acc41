// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener: not the real SDK.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
