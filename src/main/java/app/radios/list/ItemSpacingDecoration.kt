/*
 * Insets every RecyclerView item equally on all four sides.
 */
package app.radios.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Half the spacing on every side of each item, so neighboring items are spacingPx apart. */
class ItemSpacingDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer division: spacingPx 9 gives 4 per side, so neighbors end up 8 apart and the
        // outer edges get 4.
        val half = spacingPx / 2
        outRect.set(half, half, half, half)
    }
}
