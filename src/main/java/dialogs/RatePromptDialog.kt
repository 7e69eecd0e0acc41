package dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.seldefen.puertoricoradios.R

/** Asks the user to rate the app; "Rate" opens the store page, "Later" closes. */
class RatePromptDialog : DialogFragment() {

    fun show(activity: FragmentActivity) {
        val manager = activity.supportFragmentManager
        if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
        show(manager, TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return AlertDialog.Builder(context)
            .setTitle(R.string.dlg_rate_title)
            .setMessage(R.string.dlg_rate_message)
            .setPositiveButton(R.string.dlg_rate_now) { _, _ -> openStorePage(context) }
            .setNegativeButton(R.string.dlg_rate_later, null)
            .create()
    }

    /** The store app first, the web page when no store app handles the market link. */
    private fun openStorePage(context: Context) {
        val packageName = context.getString(R.string.packageName)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                )
            } catch (ignored: ActivityNotFoundException) {
                // Neither a store app nor a browser is available.
            }
        }
    }

    private companion object {
        const val TAG = "RatePromptDialog"
    }
}
