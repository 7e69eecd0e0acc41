package consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.seldefen.puertoricoradios.R
import java.lang.ref.WeakReference
import player.PlayerState

/**
 * The GDPR consent form: the user chooses personalized or non-personalized ads. The choice is
 * stored under sharedpref_key_personalized_ads and ads are reloaded with it.
 */
class ConsentManager private constructor() {
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    private var dialog: Dialog? = null

    fun showForm() {
        val activity = activityRef.get() ?: return
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.consent_title)
            .setMessage(R.string.consent_message)
            .setPositiveButton(R.string.consent_personalized) { _, _ -> store(activity, true) }
            .setNegativeButton(R.string.consent_non_personalized) { _, _ -> store(activity, false) }
            .show()
    }

    private fun store(context: Context, personalized: Boolean) {
        context.getSharedPreferences(context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE).edit()
            .putBoolean(context.getString(R.string.sharedpref_key_personalized_ads), personalized)
            .apply()
        PlayerState.getInstance().getPersonalizedAds().value = personalized
        PlayerState.getInstance().reloadAdsEvent.value = true
    }

    fun release() {
        dialog?.dismiss()
        dialog = null
        activityRef.clear()
    }

    companion object {
        private val instance = ConsentManager()

        fun get(activity: WeakReference<out Activity?>): ConsentManager =
            instance.also { it.activityRef = WeakReference(activity.get()) }
    }
}
