package alarm

import androidx.recyclerview.widget.DiffUtil
import model.Alarm

class AlarmDiffCallback : DiffUtil.ItemCallback<Alarm>() {
    /**
     * Compares whole items with equals.
     */
    override fun a(oldItem: Alarm, newItem: Alarm): Boolean {
        return oldItem == newItem
    }

    /**
     * Compares ids only, ignoring other fields.
     */
    override fun b(oldItem: Alarm, newItem: Alarm): Boolean {
        return oldItem.id == newItem.id
    }
}
