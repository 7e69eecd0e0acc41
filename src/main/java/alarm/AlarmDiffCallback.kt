/*
 * Lets the alarm list match items by id and redraw one only when its equals check finds changed
 * contents.
 */
package alarm

import androidx.recyclerview.widget.DiffUtil
import app.database.entities.Alarm

class AlarmDiffCallback : DiffUtil.ItemCallback<Alarm>() {
    override fun areContentsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
        return oldItem.id == newItem.id
    }
}
