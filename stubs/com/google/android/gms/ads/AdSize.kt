// Stand-in for the Google Mobile Ads SDK's AdSize: not the real SDK; a width and height in dp,
// where a width of FULL_WIDTH means "as wide as the screen".
package com.google.android.gms.ads

import android.content.Context
import kotlin.math.roundToInt

class AdSize internal constructor(internal val widthDp: Int, internal val heightDp: Int) {

    fun getHeightInPixels(context: Context): Int = toPixels(context, heightDp)

    internal fun getWidthInPixels(context: Context): Int =
        toPixels(context, if (widthDp == FULL_WIDTH) context.resources.configuration.screenWidthDp else widthDp)

    override fun toString(): String = "${if (widthDp == FULL_WIDTH) "FULL_WIDTH" else widthDp}x$heightDp"

    companion object {
        internal const val FULL_WIDTH = -1

        /**
         * Only two sizes exist here. The SDK also defines BANNER, LARGE_BANNER, LEADERBOARD and
         * more, names that fromName rejects.
         */
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val SMART_BANNER = AdSize(FULL_WIDTH, 50)

        /**
         * A banner [widthDp] wide (the screen width when [widthDp] is not positive) whose height
         * grows with the width: an eighth of it, kept between 50 and 90 dp.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, widthDp: Int): AdSize {
            val width = if (widthDp > 0) widthDp else context.resources.configuration.screenWidthDp
            return AdSize(width, (width / 8).coerceIn(50, 90))
        }

        /** The size an XML layout names, such as "MEDIUM_RECTANGLE"; null for an unknown name. */
        internal fun fromName(name: String): AdSize? = when (name.trim()) {
            "MEDIUM_RECTANGLE" -> MEDIUM_RECTANGLE
            "SMART_BANNER" -> SMART_BANNER
            else -> null
        }

        private fun toPixels(context: Context, dp: Int): Int =
            (dp * context.resources.displayMetrics.density).roundToInt()
    }
}
