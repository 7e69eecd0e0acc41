/*
 * Shows a dialog that lists pending alarms and holds a form for creating a new one. The dialog
 * view is inflated once in onCreateDialog and also returned from onCreateView, and onResume wires
 * it up once per view. User input goes to AlarmViewModel: search text, weekday toggles and the
 * create button. LiveData streams coming back (alarms, radios, filtered names, days) redraw the
 * list, the radio picker and the day buttons. Spinner choice, picked date and search text are kept
 * in fields that the create button and the radio observer read later.
 */
package alarm

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio
import core.AppComponent
import logging.AppLogger

import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlarmDialogFragment : DialogFragment(), Animation.AnimationListener {
    /**
     * The model is built through the AppComponent factory with the fragment's context and is
     * scoped to this fragment.
     */
    private val viewModel: AlarmViewModel by viewModels { AppComponent.getInstance().alarmViewModelFactory(context) }

    private var dialogView: View? = null

    /**
     * Set by the frequency spinner: true when position 1 is chosen, which makes the create button
     * require a valid selectedDate.
     */
    private var isDateMode = false
    /**
     * Built by setDate as year-month-day with a 1-based month that is not zero-padded, for example
     * Calendar month index 2 becomes "3".
     */
    private var selectedDate: String? = null

    /**
     * Kept so onAnimationEnd can hide the button once the add form has faded in.
     */
    private var addButton: ImageButton? = null

    /**
     * The last normalized search text, reused by applyRadioFilter when the radio data changes.
     */
    private var searchQuery: String = ""

    /** True once onResume has set up the current dialog view, so a later resume adds nothing again. */
    private var viewsSet = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated here rather than in onCreateView, so the AlertDialog and the fragment share one
        // view instance.
        dialogView = View.inflate(context, R.layout.dialog_alarm, null)
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent("settings_alarm_dialog_shown", null)
        }
        // AlertDialog buttons dismiss the dialog by default, so the empty close handler only
        // closes it.
        return AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setNegativeButton(getString(R.string.close), ::onCloseClicked)
            .create()
    }

    /** If the user select a new alarm option to be created. */

    private fun onAddAlarmClicked(cl: ConstraintLayout, view: View) {
        animateViewSwap(view, cl)
    }

    /** Fades the second view in and the first view out. */
    private fun animateViewSwap(outgoing: View, incoming: View) {
        // The incoming view is made visible before its fade-in so the animation can be seen.
        incoming.visibility = View.VISIBLE
        val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        incoming.startAnimation(fadeInAnimation)

        val fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        outgoing.startAnimation(fadeOutAnimation)
        // The listener on the fade-out triggers onAnimationEnd, which hides the add button rather
        // than the outgoing view passed in.
        fadeOutAnimation.setAnimationListener(this)
    }

    /** If the fragment is shown the view elements are set. */
    override fun onResume() {
        super.onResume()
        AppLogger.log("Timber: alarm dialog: resuming")
        // onResume runs on every return to the fragment; without this guard the listeners and
        // observers would be registered again.
        if (viewsSet) return
        viewsSet = true

        setupViews()

        val tvAlarms = dialogView?.findViewById<TextView>(R.id.tvCurrentAlarms)
        val adapter = AlarmListAdapter()
        adapter.onItemClickListener = {
            if (isAdded) {
            }
        }
        val rvCurrentAlarms = dialogView?.findViewById<RecyclerView>(R.id.rvAlarms)
        rvCurrentAlarms?.adapter = adapter
        rvCurrentAlarms?.layoutManager = LinearLayoutManager(context)
        // A null or empty list shows the no-alarms text and clears the adapter; otherwise copies
        // of the list are handed to the adapter and to submitList.
        viewModel.alarms.observe(viewLifecycleOwner) { alarms ->
            if (alarms.isNullOrEmpty()) {
                tvAlarms?.text = context?.getString(R.string.no_alarms)
                adapter.alarms = mutableListOf()
                adapter.submitList(null)
            } else {
                AppLogger.log("Timber: alarm: Alarms: $alarms")
                tvAlarms?.text = context?.getString(R.string.pendingAlarms)
                adapter.alarms = alarms.toMutableList()
                adapter.submitList(alarms.toList())
            }
        }
    }

    private fun setupViews() {
        addButton = dialogView?.findViewById(R.id.ibShowAdd)
        val clAddAlarm = dialogView?.findViewById<ConstraintLayout>(R.id.clAddAlarm)
        if (clAddAlarm != null) {
            // The click handler receives the button itself, so the button fades out while the add
            // form fades in.
            addButton?.setOnClickListener { onAddAlarmClicked(clAddAlarm, it) }
        }
        setupHourPicker()
        setupMinutePicker()
        setupSearch()
        setupFrequency()
        setupCreateButton()
    }

    /** The hour picker is set. */
    private fun setupHourPicker() {
        val hourPicker = dialogView?.findViewById<NumberPicker>(R.id.nbAlarmHour)
        hourPicker?.minValue = 0
        hourPicker?.maxValue = 23
    }

    /** The minute picker is set. */
    private fun setupMinutePicker() {
        val minutePicker = dialogView?.findViewById<NumberPicker>(R.id.nbAlarmMinutes)
        minutePicker?.minValue = 0
        minutePicker?.maxValue = 59
    }

    /** The radio search picker is set. */
    private fun setupSearch() {
        val searchPicker = dialogView?.findViewById<NumberPicker>(R.id.nbAlarmRadios) ?: return
        // A change in the radio data triggers a new filter with the current query; the filtered
        // names then arrive through filteredNames.
        viewModel.radios.observe(viewLifecycleOwner) { radios ->
            applyRadioFilter(radios)
        }
        viewModel.filteredNames.observe(viewLifecycleOwner) { names ->
            updateRadioPicker(searchPicker, names)
        }
        dialogView?.findViewById<EditText>(R.id.etSearchRadio)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                AppLogger.log("Timber: after text changed triggered: %s", s.toString())
                // Lowercasing, NFD decomposition and then stripping combining marks makes the
                // search ignore case and accents, so "Ñ" becomes "ñ", then "n" plus a combining
                // tilde, then "n".
                val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
                val unnormalized = s.toString().lowercase(Locale.ROOT)
                val normalized = Normalizer.normalize(unnormalized, Normalizer.Form.NFD)
                searchQuery = regex.replace(normalized, "")
                AppLogger.log("Timber: query new: %s", searchQuery)
                viewModel.sortRadios(searchQuery)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /** The search text filtering is applied. */
    private fun applyRadioFilter(radios: List<Radio>?) {
        viewModel.onDatabaseUpdated(searchQuery)
    }

    /** The radio picker elements are set. */
    private fun updateRadioPicker(searchPicker: NumberPicker, names: List<String>) {
        // An empty result leaves the picker showing its previous entries.
        if (names.isEmpty()) return
        // The old array is cleared before the range changes so the picker never pairs a new range
        // with an array of a different length; five names give a range of 0 to 4.
        searchPicker.displayedValues = null
        searchPicker.minValue = 0
        searchPicker.maxValue = names.size - 1
        searchPicker.displayedValues = names.toTypedArray()
    }

    /** The frequency picker is set. */
    private fun setupFrequency() {
        val view = dialogView ?: return
        val sFrequency = view.findViewById<Spinner>(R.id.sFrequency) ?: return
        val ctx = context ?: return
        val adapter = ArrayAdapter.createFromResource(
            ctx,
            R.array.frequency_array,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The entries come from the frequency_array resource; only position 1 is treated specially
        // below.
        sFrequency.adapter = adapter

        // Fetch the current date for later
        val pickDate = view.findViewById<Button>(R.id.bDate)
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)
        // Shows today's date in tvDate at once, so selectedDate is set before the user opens the
        // picker.
        setDate(view, mYear, mMonth, mDay)
        // The picker always opens on the date captured here, not on the date picked last.
        pickDate.setOnClickListener { showDatePicker(ctx, mYear, mMonth, mDay, this, view, it) }

        sFrequency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // Position 1 shows the date button and label and hides the weekday row; any other
                // position does the opposite.
                isDateMode = position == 1
                if (position == 1) {
                    view.findViewById<HorizontalScrollView>(R.id.hsvDaysOfWeek)?.visibility = View.GONE
                    view.findViewById<Button>(R.id.bDate)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tvDate)?.visibility = View.VISIBLE
                } else {
                    view.findViewById<HorizontalScrollView>(R.id.hsvDaysOfWeek)?.visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.bDate)?.visibility = View.GONE
                    view.findViewById<TextView>(R.id.tvDate)?.visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Every day starts highlighted until the days LiveData sends its first value.
        for (i in 0..6) setDayButton(i, true)
        // Each emitted list is read by index, 0 for Monday through 6 for Sunday, and every button
        // is redrawn.
        viewModel.days.observe(viewLifecycleOwner) { selected ->
            selected.forEachIndexed { day, isChecked ->
                setDayButton(day, isChecked)
            }
        }

    }

    /** The day selection is set. */
    private fun setDayButton(day: Int, isChecked: Boolean) {
        val view = dialogView ?: return
        // Indexes outside 0 to 6 fall back to the Monday button.
        val button: Button = when (day) {
            0 -> view.findViewById(R.id.ibMonday)
            1 -> view.findViewById(R.id.ibTuesday)
            2 -> view.findViewById(R.id.ibWednesday)
            3 -> view.findViewById(R.id.ibThursday)
            4 -> view.findViewById(R.id.ibFriday)
            5 -> view.findViewById(R.id.ibSaturday)
            6 -> view.findViewById(R.id.ibSunday)
            else -> view.findViewById(R.id.ibMonday)
        }
        val drawableRes = if (isChecked) R.drawable.layout_rect_round_colorpositive_smallradius
        else R.drawable.layout_rect_round_grey_smallradius
        button.setBackgroundResource(drawableRes)
        // The listener is set again on every redraw so it always carries the day's current state
        // and the toggle sends the opposite.
        button.setOnClickListener { onDayToggled(day, isChecked, it) }
    }

    /** Toggle a days selection. */
    private fun onDayToggled(day: Int, isChecked: Boolean, view: View) {
        // The button is not recolored here; it changes only when the days LiveData emits again.
        viewModel.setDayEnabled(day, !isChecked)
    }

    /** Shows the date picker. */
    private fun showDatePicker(context: Context, mYear: Int, mMonth: Int, mDay: Int, fragment: AlarmDialogFragment, view: View, button: View) {
        val datePickerDialog = DatePickerDialog(
            context,
            { _, year, monthOfYear, dayOfMonth ->
                    fragment.setDate(view, year, monthOfYear, dayOfMonth)
            }, mYear, mMonth, mDay
        )
        datePickerDialog.show()
    }

    /** Set the selected date. */
    private fun setDate(view: View, mYear: Int, mMonth: Int, mDay: Int) {
        // The month is raised by one because Calendar months are 0-based while the text uses
        // 1-based months.
        selectedDate = "" + mYear + "-" + (mMonth + 1) + "-" + mDay
        val date = view.findViewById<TextView>(R.id.tvDate)
        // The label uses the device locale's long date style, while selectedDate keeps the numeric
        // form.
        val df = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault())
        // Calendar months start at 0, the "MM" pattern at 1
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("$mYear-${mMonth + 1}-$mDay")
            ?.let { date.text = df.format(it) }
    }

    /** Verify a given date. */
    @SuppressLint("SimpleDateFormat")
    private fun isValidDate(stringDate: String): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        sdf.isLenient = false
        return try {
            sdf.parse(stringDate)
            true
        } catch (e: ParseException) {
            false
        }
    }

    /** The add button is setup. */
    private fun setupCreateButton() {
        val view = dialogView ?: return
        view.findViewById<ImageButton>(R.id.ibCreateAlarm)
            .setOnClickListener {
                val etAlarmName = view.findViewById<EditText>(R.id.etAlarmName) ?: return@setOnClickListener
                val nbAlarmHour = view.findViewById<NumberPicker>(R.id.nbAlarmHour) ?: return@setOnClickListener
                val nbAlarmMinutes = view.findViewById<NumberPicker>(R.id.nbAlarmMinutes) ?: return@setOnClickListener
                val nbAlarmRadios = view.findViewById<NumberPicker>(R.id.nbAlarmRadios) ?: return@setOnClickListener
                val tvDate = view.findViewById<TextView>(R.id.tvDate)

                // In date mode a missing or unparsable selectedDate stops the click silently,
                // without creating an alarm.
                if (isDateMode) {
                    val date = selectedDate ?: ""
                    if (!isValidDate(date)) {
                        return@setOnClickListener
                    }
                }

                // Outside date mode an empty string is sent as the date.
                val date = if (isDateMode) selectedDate else ""
                viewModel.addAlarm(
                    etAlarmName.text.toString(),
                    nbAlarmHour.value,
                    nbAlarmMinutes.value,
                    nbAlarmRadios.value,
                    date
                )

            }
    }

    private fun onCloseClicked(dialog: DialogInterface, id: Int) {}

    override fun onAnimationEnd(animation: Animation?) {
        addButton?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Clearing the view and the flag lets a recreated view be set up again in onResume.
        dialogView = null
        viewsSet = false
        viewModel.alarms.removeObservers(viewLifecycleOwner)
        viewModel.radios.removeObservers(viewLifecycleOwner)
        viewModel.filteredNames.removeObservers(viewLifecycleOwner)
        viewModel.days.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning the dialog's view gives the fragment a view, so the viewLifecycleOwner used by
        // the observers is available.
        return dialogView
    }

    companion object
}
