package core

import android.content.res.Resources
import kotlin.math.roundToInt

/** Converts dp to pixels for the screen density. */
class DimensionHelper private constructor() {

    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    companion object {
        private val instance = DimensionHelper()

        fun getInstance(): DimensionHelper = instance
    }
}
