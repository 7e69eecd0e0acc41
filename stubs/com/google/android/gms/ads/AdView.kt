// Stand-in for the Google Mobile Ads SDK's AdView: not the real SDK; a successful load shows a
// plain "Ad" placeholder of the ad size. In an XML layout it reads the optional res-auto
// attributes "adSize" (a size name such as "MEDIUM_RECTANGLE") and "adUnitId".
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var size: AdSize? = null
    private var destroyed = false

    /** The ad size; null until [setAdSize] is called. */
    val adSize: AdSize?
        get() = size

    /** The ad unit id; null until set. It can be set only once. */
    var adUnitId: String? = null
        set(value) {
            check(field == null) { "The ad unit ID can only be set once on AdView." }
            field = value
        }

    var adListener: AdListener? = null

    init {
        if (attrs != null) {
            readAttribute(attrs, "adSize")?.let { name ->
                setAdSize(requireNotNull(AdSize.fromName(name)) { "Unknown adSize \"$name\" in layout" })
            }
            readAttribute(attrs, "adUnitId")?.let { adUnitId = it }
        }
    }

    /** Sets the ad size; it can be set only once. */
    fun setAdSize(size: AdSize) {
        check(this.size == null) { "The ad size can only be set once on AdView." }
        this.size = size
    }

    @Suppress("UNUSED_PARAMETER") // no ad server reads the request
    fun loadAd(request: AdRequest) {
        // A missing size or unit id ends in onAdFailedToLoad here, whereas the SDK's AdView throws
        // IllegalStateException when loadAd is called before both are set.
        val problem = if (size == null) "The ad size must be set before loadAd is called." else null
        StandInAds.load(adUnitId, onLoaded = {
            if (!destroyed) {
                showPlaceholder()
                adListener?.onAdLoaded()
            }
        }, onFailed = { error ->
            if (!destroyed) adListener?.onAdFailedToLoad(error)
        }, problem = problem)
    }

    fun destroy() {
        destroyed = true
        adListener = null
        removeAllViews()
    }

    private fun showPlaceholder() {
        val adSize = size ?: return
        removeAllViews()
        addView(
            StandInAds.placeholder(context, "Ad"),
            LayoutParams(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context), Gravity.CENTER)
        )
    }

    /** A res-auto attribute's text, following a resource reference such as "@string/unit". */
    private fun readAttribute(attrs: AttributeSet, name: String): String? {
        val resId = attrs.getAttributeResourceValue(RES_AUTO, name, 0)
        if (resId != 0) return context.getString(resId)
        return attrs.getAttributeValue(RES_AUTO, name)
    }

    private companion object {
        const val RES_AUTO = "http://schemas.android.com/apk/res-auto"
    }
}
