package alarm

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.database.AppDatabase
import app.database.entities.Radio2
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import core.AppComponent
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlarmDialogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun storedAlarms() = runBlocking { AppDatabase.getInstance(context).radioDao().getRadioCategories().first() }

    @Before
    fun setUp() = AppTest.reset()

    @Test
    fun alarmDialogCreatesAWeeklyAndAOneDateAlarmAndListsThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppTest.waitUntil { (activity.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) == 6 }
        activity.findViewById<View>(R.id.ibSettings).performClick()
        AppTest.waitUntil { activity.findViewById<View>(R.id.clAlarm) != null }
        activity.findViewById<View>(R.id.clAlarm).performClick()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        lateinit var view: View
        AppTest.waitUntil {
            val dialog = host.childFragmentManager.primaryNavigationFragment!!.childFragmentManager.findFragmentByTag("ALARM_DIALOG")
            dialog?.view?.also { view = it } != null
        }
        val title = view.findViewById<TextView>(R.id.tvCurrentAlarms)
        val radios = view.findViewById<NumberPicker>(R.id.nbAlarmRadios)
        AppTest.waitUntil { title.text == "No alarms set" && radios.displayedValues?.size == 6 }

        view.findViewById<View>(R.id.ibShowAdd).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.clAddAlarm).visibility)
        view.findViewById<EditText>(R.id.etAlarmName).setText("Morning")
        view.findViewById<NumberPicker>(R.id.nbAlarmHour).value = 7
        view.findViewById<NumberPicker>(R.id.nbAlarmMinutes).value = 30
        view.findViewById<EditText>(R.id.etSearchRadio).setText("BRISA")
        AppTest.waitUntil { radios.displayedValues?.toList() == listOf("Brisa del Yunque Radio") }
        view.findViewById<View>(R.id.ibTuesday).performClick()
        AppTest.waitUntil { true }
        view.findViewById<View>(R.id.ibCreateAlarm).performClick()
        AppTest.waitUntil { storedAlarms().size == 1 }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        view.findViewById<EditText>(R.id.etAlarmName).setText("Trip")
        view.findViewById<Spinner>(R.id.sFrequency).setSelection(1)
        AppTest.waitUntil { view.findViewById<View>(R.id.bDate).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.bDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil { true }
        view.findViewById<View>(R.id.ibCreateAlarm).performClick()
        AppTest.waitUntil { storedAlarms().size == 2 }

        val rows = view.findViewById<RecyclerView>(R.id.rvAlarms)
        AppTest.waitUntil { title.text == "Pending alarms" && rows.adapter?.itemCount == 2 }
        assertEquals(
            listOf(listOf("Morning", "2", 7, 30, "1011111", ""), listOf("Trip", "2", 7, 30, "1011111", "2030-1-15")),
            storedAlarms().sortedBy { it.id }.map { listOf(it.alarmName, it.radioId, it.hour, it.minute, it.daysOfWeek, it.ringtoneUri) }
        )
    }

    @Test
    fun alarmViewModelFiltersNamesTogglesDaysAndStoresNothingForAnUnknownRadio() {
        val dao = AppDatabase.getInstance(context).radioDao()
        val entities = listOf("Alfa Radio", "Radio Beta", "Gamma FM").mapIndexed { i, name -> Radio2("$i", name, "", "", "0", "", false) }
        runBlocking { entities.forEach { dao.insertRadio(it) } }
        val vm = AlarmViewModel(AppComponent.getInstance().repository(context))
        vm.radios.observeForever {}
        AppTest.waitUntil { vm.radios.value?.size == 3 }

        vm.onDatabaseUpdated("ra")
        assertEquals(vm.radios.value!!.map { it.name }, vm.filteredNames.value)
        vm.onDatabaseUpdated("radio")
        assertEquals(listOf("Radio Beta", "Alfa Radio"), vm.filteredNames.value)

        vm.setDayEnabled(1, true)
        vm.setDayEnabled(3, true)
        vm.setDayEnabled(3, false)
        assertEquals(listOf(true, false, true, true), vm.days.value!!.take(4))
        vm.addAlarm("Beta", 6, 5, 0, "")
        AppTest.waitUntil { storedAlarms().size == 1 }
        assertEquals("1011111", storedAlarms().single().daysOfWeek)

        runBlocking { dao.deleteRadio(entities[1]) } // the listed "Radio Beta" no longer matches a radio
        AppTest.waitUntil { vm.radios.value?.size == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        vm.addAlarm("Gone", 6, 5, 0, "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        vm.addAlarm("Alfa", 6, 5, 1, "")
        AppTest.waitUntil { storedAlarms().size == 2 }
        assertEquals(listOf("Beta", "Alfa"), storedAlarms().sortedBy { it.id }.map { it.alarmName })
    }
}
