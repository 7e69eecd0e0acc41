/*
 * Finds the settings screen's views once from a ScrollView root: the back button and version text,
 * the battery status icon and texts, the sleep timer action and countdown texts, and the rows for
 * audio problems, sleep timer, alarm, rating, GDPR, privacy policy and terms. It holds no other
 * state.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seldefen.puertoricoradios.R

/** Hand-written view binding for res/layout/fragment_settings.xml. */
class SettingsFragmentBinding private constructor(val root: ScrollView) {

    /**
     * A missing id makes its !! throw while binding, so the screen fails on inflate rather than
     * later.
     */
    val btnBack: ImageButton = root.findViewById<ImageButton>(R.id.btnBack)!!
    val tvVersion: TextView = root.findViewById<TextView>(R.id.tvVersion)!!
    val clAudioProblems: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clAudioProblems)!!
    val ivBatteryStatus: ImageView = root.findViewById<ImageView>(R.id.ivBatteryStatus)!!
    val tvBatteryStatus: TextView = root.findViewById<TextView>(R.id.tvBatteryStatus)!!
    val tvBatteryAction: TextView = root.findViewById<TextView>(R.id.tvBatteryAction)!!
    val clSleepTimer: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clSleepTimer)!!
    val tvSleepTimerAction: TextView = root.findViewById<TextView>(R.id.tvSleepTimerAction)!!
    val tvSleepTimerCountdown: TextView = root.findViewById<TextView>(R.id.tvSleepTimerCountdown)!!
    val clAlarm: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clAlarm)!!
    val clRate: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clRate)!!
    val clGDPR: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clGDPR)!!
    val clPrivacyPolicy: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clPrivacyPolicy)!!
    val clTermsAndServices: ConstraintLayout = root.findViewById<ConstraintLayout>(R.id.clTermsAndServices)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SettingsFragmentBinding {
            // Inflated without attaching so the root can be returned; it is added to parent only
            // when asked and when parent exists.
            val view = inflater.inflate(R.layout.fragment_settings, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): SettingsFragmentBinding = SettingsFragmentBinding(view as ScrollView)
    }
}
