/*
 * Dims a tapped row to 0.6 alpha, fades it back over 150 ms, and calls the listener at once
 * without waiting.
 */
package ui

import android.view.View

/** A row tap: a short press feedback on the row, then the listener's action. */
object AlarmActions {
    interface AlarmActionListener {
        fun onItemAction() {}
    }

    fun handleClick(view: View, listener: AlarmActionListener) {
        view.alpha = 0.6f
        view.animate().alpha(1f).setDuration(150).start()
        listener.onItemAction()
    }
}
