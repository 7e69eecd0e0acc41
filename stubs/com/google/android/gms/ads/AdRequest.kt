// Stand-in for the Google Mobile Ads SDK's AdRequest: not the real SDK; it only carries the
// network extras a caller adds, so a stand-in ad load (and a test) can read them back.
package com.google.android.gms.ads

import android.os.Bundle

open class AdRequest internal constructor(private val networkExtras: Map<Class<*>, Bundle>) {

    /** The extras added for [adapterClass] with [Builder.addNetworkExtrasBundle], or null. */
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

    /**
     * Takes only network extras. The SDK's Builder also sets keywords and a content URL.
     */
    open class Builder {
        internal val networkExtras = LinkedHashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder {
            networkExtras[adapterClass] = extras
            return this
        }

        open fun build(): AdRequest = AdRequest(LinkedHashMap(networkExtras))
    }
}
