/*
 * Keeps state for creating alarms: radios and saved alarms come from the repository as LiveData,
 * or stay as empty LiveData when there is no repository. filteredNames holds radio names that
 * filterRadios builds from the current radios; onDatabaseUpdated sets it on the calling thread,
 * and sortRadios posts it. addAlarm resolves the chosen name back to a radio, encodes days through
 * daysString and inserts the alarm off the main thread.
 */
package alarm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.database.AppRepository
import com.seldefen.puertoricoradios.domain.Radio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger
import app.database.entities.Alarm

class AlarmViewModel(private val repository: AppRepository?) : ViewModel() {

    val radios: LiveData<List<Radio>> =
        repository?.allRadiosSortedFlow?.asLiveData() ?: MutableLiveData()
    val alarms: LiveData<List<Alarm>> =
        repository?.observeAlarms()?.asLiveData() ?: MutableLiveData()

    /**
     * radios holds no value while the model is being built, so this starts empty until
     * onDatabaseUpdated or sortRadios fills it.
     */
    val filteredNames = MutableLiveData(radios.value?.map { it.name } ?: arrayListOf())
    val days: MutableLiveData<BooleanArray> = MutableLiveData(BooleanArray(7) { true })


    private val daysString: String
        get() {
            // The flags true,false,true,true,true,true,false give "1011110"; a missing or shorter
            // array gives "0000000".
            val daysArray = this.days.value ?: arrayOf<Boolean>().toBooleanArray()
            var daysString = ""
            for (i in daysArray) {
                daysString += if (i) "1" else "0"
            }
            if (daysString.length < 7) daysString = "0000000"
            return daysString
        }

    fun addAlarm(alarmName: String, hour: Int, minute: Int, nameIndex: Int, date: String?) {
        AppLogger.log("Timber: alarm viewmodel: adding alarm")

        // An out-of-range nameIndex gives no value. If there is no value, the name becomes the
        // text "null".
        val radioName = filteredNames.value?.getOrNull(index = nameIndex).toString()

        val radioList = radios.value?.filter { i -> i.name == radioName }
        // Nothing is added when radios has not loaded or no radio has that name; if names repeat,
        // the first match's id is used.
        if (radioList.isNullOrEmpty()) return

        val alarm = Alarm(
            id = System.currentTimeMillis().toString(),
            radioId = radioList.first().id,
            alarmName = alarmName,
            hour = hour,
            minute = minute,
            daysOfWeek = daysString,
            ringtoneUri = date
        )

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository?.insertAlarm(alarm)
            }
        }
    }

    fun onDatabaseUpdated(query: String) {
        AppLogger.log("Timber: alarm viewmodel: on db update")
        filteredNames.value = filterRadios(query)
    }

    fun sortRadios(query: String) {
        AppLogger.log("Timber: alarm viewmodel: sorting radios")
        filteredNames.postValue(filterRadios(query))
    }

    private fun filterRadios(query: String): List<String> {
        if (query.length < 3) return radios.value?.map { i -> i.name } ?: arrayListOf()

        // Matching names in descending order
        val sorted = radios.value?.map { i -> i.name }?.filter { radio ->
            radio.lowercase().contains(query.lowercase())
        }?.toList()?.sortedWith { o1, o2 -> compareValues(o2, o1) }
            ?: arrayListOf()

        AppLogger.log("Timber: sorting done!")
        return sorted
    }

    fun setDayEnabled(day: Int, isEnabled: Boolean) {
        // The same array is set again because changing it in place does not notify observers.
        days.value?.set(day, isEnabled)
        days.value?.let { days.setValue(it) }
    }
}
