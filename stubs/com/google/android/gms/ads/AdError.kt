// Stand-in for the Google Mobile Ads SDK's AdError: not the real SDK; a code and a message.
package com.google.android.gms.ads

/**
 * No domain or cause, unlike the SDK's AdError.
 */
open class AdError(val code: Int, val message: String) {
    override fun toString(): String = "AdError(code=$code, message=$message)"
}
