package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldefen.puertoricoradios.R

/**
 * A list of sleep timer lengths in minutes. Choosing one reports it and closes; any dismissal
 * reports onDialogDismissed.
 */
class SleepTimerDialog() : DialogFragment() {

    interface Listener {
        fun onTimeSelected(minutes: Int)
        fun onDialogDismissed()
    }

    private var listener: Listener? = null

    constructor(listener: Listener) : this() {
        this.listener = listener
    }

    /** After recreation the constructor listener is gone, so the host is used when it listens. */
    private val activeListener: Listener?
        get() = listener ?: parentFragment as? Listener ?: activity as? Listener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = MINUTES.map { getString(R.string.dlg_sleep_minutes, it) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_sleep_title)
            .setItems(labels) { dialog, which ->
                activeListener?.onTimeSelected(MINUTES[which])
                dialog.dismiss()
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        activeListener?.onDialogDismissed()
        super.onDismiss(dialog)
    }

    private companion object {
        val MINUTES = intArrayOf(15, 30, 45, 60, 90, 120)
    }
}
