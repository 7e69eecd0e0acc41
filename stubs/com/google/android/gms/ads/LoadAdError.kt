// Stand-in for the Google Mobile Ads SDK's LoadAdError: not the real SDK; the error a failed
// stand-in ad load reports.
package com.google.android.gms.ads

/**
 * No response info, unlike the SDK's LoadAdError.
 */
class LoadAdError(code: Int, message: String) : AdError(code, message)
