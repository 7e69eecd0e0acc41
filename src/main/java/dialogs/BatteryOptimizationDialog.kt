package dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldefen.puertoricoradios.R

/** Explains that battery optimization can stop background audio and links to its settings. */
class BatteryOptimizationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return AlertDialog.Builder(context)
            .setTitle(R.string.dlg_battery_title)
            .setMessage(R.string.dlg_battery_message)
            .setPositiveButton(R.string.dlg_battery_open_settings) { _, _ ->
                try {
                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e: ActivityNotFoundException) {
                    // No settings screen for this on the device; the dialog just closes.
                }
            }
            .setNegativeButton(R.string.dlg_close, null)
            .create()
    }
}
