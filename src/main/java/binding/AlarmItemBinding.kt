/*
 * Looks up an alarm row's three text views once and fills them from an Alarm whenever alarm is
 * assigned. Instances come only from inflate or bind.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.database.entities.Alarm
import com.seldefen.puertoricoradios.R

/**
 * Hand-written view binding for res/layout/item_alarm.xml. Setting [alarm] fills the row at once.
 */
class AlarmItemBinding private constructor(val root: ConstraintLayout) {

    val tvAlarmName: TextView = root.findViewById<TextView>(R.id.tvAlarmName)!!
    val tvAlarmTime: TextView = root.findViewById<TextView>(R.id.tvAlarmTime)!!
    val tvAlarmDays: TextView = root.findViewById<TextView>(R.id.tvAlarmDays)!!

    var alarm: Alarm? = null
        set(value) {
            field = value
            // Null clears all three texts, so a reused row shows nothing from its previous alarm.
            if (value == null) {
                tvAlarmName.text = ""
                tvAlarmTime.text = ""
                tvAlarmDays.text = ""
                return
            }
            tvAlarmName.text = value.alarmName
            // Both fields are padded to two digits: hour 7, minute 5 gives "07:05".
            tvAlarmTime.text = String.format("%02d:%02d", value.hour, value.minute)
            // A one-date alarm keeps its date text in ringtoneUri; otherwise the weekdays show.
            val dateText = value.ringtoneUri
            tvAlarmDays.text = if (!dateText.isNullOrBlank()) dateText else value.daysOfWeek
        }

    /** Nothing is pending: the [alarm] setter has already filled the views. */
    fun executePendingBindings() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AlarmItemBinding {
            // The view is inflated unattached and added by hand only when attachToParent is true
            // and parent is not null.
            val view = inflater.inflate(R.layout.item_alarm, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): AlarmItemBinding = AlarmItemBinding(view as ConstraintLayout)
    }
}
