/*
 * Shows alarms in a RecyclerView, reading the row count and items from the mutable alarms list
 * rather than the list the ListAdapter differ holds. Each view holder binds one Alarm through data
 * binding. A row tap goes to AlarmActions with the holder as listener, and onItemAction then
 * reports the alarm through onItemClickListener. The edit button reports the alarm directly and
 * schedules two delayed redraws of that row.
 */
package alarm

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import binding.AlarmItemBinding
import com.seldefen.puertoricoradios.R
import logging.AppLogger
import app.database.entities.Alarm
import ui.AlarmActions

class AlarmListAdapter :
    ListAdapter<Alarm, RecyclerView.ViewHolder>(
        AsyncDifferConfig.Builder(AlarmDiffCallback()).build()
    ) {

    /**
     * Sole source for getItem and getItemCount; lists passed to submitList are not read by either.
     */
    var alarms = mutableListOf<Alarm>()
    var onItemClickListener: ((Alarm) -> Unit)? = null

    init {
        AppLogger.log("Timber: alarm: ListAdapter: init")
    }

    override fun getItem(position: Int): Alarm {
        return alarms[position]
    }

    override fun getItemCount(): Int {
        AppLogger.log("Timber: alarm: itemcount: %s", alarms.size)
        return alarms.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        AppLogger.log("Timber: alarm: ListAdapter: onBindViewHolder")

        // Only rows of view type 0 are bound, and negative positions are skipped.
        if (position < 0 || holder.itemViewType > 0) return
        try {
            val alarmViewHolder = holder as AlarmViewHolder
            // A position past the end of alarms throws here, so the row keeps showing its previous
            // alarm.
            val item = getItem(position)
            alarmViewHolder.bind(item)
        } catch (e: Exception) {
            // Bind failures are ignored
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        AppLogger.log("Timber: alarm: ListAdapter: create")

        val binding = AlarmItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AlarmViewHolder(binding)
    }

    inner class AlarmViewHolder(private val binding: AlarmItemBinding) :
        RecyclerView.ViewHolder(binding.root), AlarmActions.AlarmActionListener {

        private val root = binding.root
        val alarmLayout: ConstraintLayout = root.findViewById(R.id.clAlarmItem)
        private val editButton: ImageButton = root.findViewById(R.id.ibEditAlarm)

        init {
            AppLogger.log("Timber: alarm: ListAdapter: initialization")
            alarmLayout.setOnClickListener {
                AlarmActions.handleClick(
                    alarmLayout,
                    this
                )
            }
            editButton.setOnClickListener {
                // bindingAdapterPosition is -1 while the holder has no adapter position, so such
                // taps are dropped.
                val position = bindingAdapterPosition
                if (position > -1) {
                    onItemClickListener?.invoke(getItem(position))
                    // The row is redrawn about 100 ms and again about 500 ms after the tap, each
                    // time for the position captured here, even if the list has shifted since.
                    startTimer(position, 100)
                    startTimer(position, 500)
                }
            }
        }

        fun bind(alarm: Alarm) {
            binding.alarm = alarm
            // Applies the new alarm at once instead of on the next frame.
            binding.executePendingBindings()
        }

        private fun startTimer(position: Int, delay: Long) {
            val timer = ItemRefreshTimer(this@AlarmListAdapter, position, delay)
            timer.start()
        }

        /**
         * Giving the countdown and the tick interval the same delay makes this a one-shot delay:
         * onFinish runs once, for example 500 ms after start.
         */
        inner class ItemRefreshTimer(
            private val adapter: AlarmListAdapter,
            private val position: Int,
            delay: Long
        ) : CountDownTimer(delay, delay) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                adapter.notifyItemChanged(position)
            }
        }


        override fun onItemAction() {
            val position: Int = bindingAdapterPosition
            if (position > -1) {
                onItemClickListener?.invoke(getItem(position))
            }
        }
    }
}
