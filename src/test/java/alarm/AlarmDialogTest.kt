/*
 * Drives the alarm dialog on the settings screen and the alarm view model against the app's Room
 * database, then reads the stored alarms back through the DAO to check what each action wrote.
 * AppTest.reset runs before each test, so the database singleton is opened again. The first test
 * relies on the six radios the app stores on its first launch, and the second adds its own radios.
 * later() runs between alarm creations so that each new alarm gets a distinct, increasing id.
 */
package alarm

import android.app.DatePickerDialog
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
import app.database.entities.DatabaseRadio
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import core.AppComponent
import java.time.Duration
import kotlinx.coroutines.Dispatchers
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
    /**
     * A getter rather than a field, because the database instance changes after AppTest.reset and
     * each use must reach the current one.
     */
    private val dao get() = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).radioDao()
    /**
     * Takes one emission of the alarm flow and sorts it by id, which puts the alarms in creation
     * order.
     */
    private fun alarms() = runBlocking { dao.getAlarms().first() }.sortedBy { it.id }
    /**
     * Moves the looper clock five seconds and sleeps 2 ms so the wall clock moves as well; two
     * alarms made in the same millisecond could otherwise share an id.
     */
    private fun later() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Thread.sleep(2) } // alarm ids are creation times

    @Before
    fun setUp() = AppTest.reset()

    @Test
    fun alarmDialogCreatesAWeeklyAndAOneDateAlarmAndListsThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppTest.waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 6 }
        activity.findViewById<View>(R.id.ibSettings).performClick()
        // The settings screen arrives through navigation, so the click sits inside the wait and is
        // retried until the row exists and performClick returns true.
        AppTest.waitUntil { activity.findViewById<View>(R.id.clAlarm)?.performClick() == true }
        // The dialog lives in the child fragment manager of the settings fragment, which is the
        // nav host's primary navigation fragment.
        val settings = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!
        AppTest.waitUntil { settings.childFragmentManager.findFragmentByTag("ALARM_DIALOG")?.view != null }
        val view = settings.childFragmentManager.findFragmentByTag("ALARM_DIALOG")!!.requireView()
        fun <T : View> v(id: Int): T = view.findViewById(id)
        // One looper step after each click lets the UI updates posted by the click run before the
        // next check.
        fun click(id: Int) { v<View>(id).performClick(); AppTest.waitUntil { true } }
        val title = v<TextView>(R.id.tvCurrentAlarms)
        val radios = v<NumberPicker>(R.id.nbAlarmRadios)
        // The empty-list title and the six radios in the picker both load asynchronously.
        AppTest.waitUntil { title.text == "No alarms set" && radios.displayedValues?.size == 6 }

        click(R.id.ibShowAdd)
        assertEquals(View.VISIBLE, v<View>(R.id.clAddAlarm).visibility)
        v<EditText>(R.id.etAlarmName).setText("Morning")
        v<NumberPicker>(R.id.nbAlarmHour).value = 7
        v<NumberPicker>(R.id.nbAlarmMinutes).value = 30
        // The upper-case query still matches one mixed-case station name, so filtering ignores
        // case and leaves one entry in the picker.
        v<EditText>(R.id.etSearchRadio).setText("BRISA")
        AppTest.waitUntil { radios.displayedValues?.toList() == listOf("Brisa del Yunque Radio") }
        // Days start enabled, and this turns off the second of the seven, giving the stored days
        // string 1011111.
        click(R.id.ibTuesday)
        click(R.id.ibCreateAlarm)
        AppTest.waitUntil { alarms().size == 1 }

        // The dialog keeps its radio, time and days after a create, so the second alarm reuses
        // them and only the name, frequency and date change.
        later()
        v<EditText>(R.id.etAlarmName).setText("Trip")
        // Frequency position 1 brings up the date button, which is hidden for the first choice.
        v<Spinner>(R.id.sFrequency).setSelection(1)
        AppTest.waitUntil { v<View>(R.id.bDate).visibility == View.VISIBLE }
        click(R.id.bDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the date chosen in the picker reach the dialog before create is clicked.
        AppTest.waitUntil { true }
        click(R.id.ibCreateAlarm)
        AppTest.waitUntil { title.text == "Pending alarms" && v<RecyclerView>(R.id.rvAlarms).adapter?.itemCount == 2 }
        // DatePickerDialog counts months from 0, so updateDate(2030, 0, 15) is stored in the
        // ringtoneUri column as 2030-1-15, with the month plus one and no zero padding.
        assertEquals(
            listOf(listOf("Morning", "2", 7, 30, "1011111", ""), listOf("Trip", "2", 7, 30, "1011111", "2030-1-15")),
            alarms().map { listOf(it.alarmName, it.radioId, it.hour, it.minute, it.daysOfWeek, it.ringtoneUri) }
        )

        // the last alarms removed: the list empties under the "no alarms" text
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).run { runInTransaction { openHelper.writableDatabase.execSQL("DELETE FROM alarms") } } }
        // The delete goes straight to SQLite inside a Room transaction, and the alarm flow still
        // emits, which switches the dialog back to its empty title.
        AppTest.waitUntil { title.text == "No alarms set" }
        assertEquals(0, v<RecyclerView>(R.id.rvAlarms).adapter?.itemCount)
    }

    @Test
    fun alarmViewModelFiltersNamesTogglesDaysAndStoresNothingForAnUnknownRadio() {
        // Ids 0 to 3 with 0 likes each; two names start with Radio, one only contains it, and one
        // lacks it.
        val entities = listOf("Alfa Radio", "Radio Beta", "Gamma FM", "Radio").mapIndexed { i, name -> DatabaseRadio("$i", name, "", "", "0", "", false) }
        runBlocking { entities.forEach { dao.insertRadio(it) } }
        val vm = AlarmViewModel(AppComponent.getInstance().repository(ApplicationProvider.getApplicationContext()))
        // The observer keeps the LiveData active so that it loads from the database.
        vm.radios.observeForever {}
        AppTest.waitUntil { vm.radios.value?.size == 4 }

        vm.onDatabaseUpdated("ra") // under 3 characters: every name
        assertEquals(vm.radios.value!!.map { it.name }, vm.filteredNames.value)
        vm.onDatabaseUpdated("radio")
        // The fourth argument of addAlarm indexes this list: 0 is Radio Beta, 1 is Radio and 2 is
        // Alfa Radio.
        assertEquals(listOf("Radio Beta", "Radio", "Alfa Radio"), vm.filteredNames.value)

        // Day 1 goes off, and day 3 goes off and back on, so the stored days come out as 1011111.
        vm.setDayEnabled(1, false)
        vm.setDayEnabled(3, false)
        vm.setDayEnabled(3, true)
        assertEquals(listOf(true, false, true, true), vm.days.value!!.take(4))
        vm.addAlarm("Beta", 6, 5, 0, "")
        AppTest.waitUntil { alarms().size == 1 }
        assertEquals("1011111", alarms().single().daysOfWeek)

        runBlocking { dao.deleteRadio(entities[1]) } // the listed "Radio Beta" no longer matches a radio
        AppTest.waitUntil { vm.radios.value?.size == 3 }
        later()
        // Index 0 still names the deleted radio, so this alarm is dropped, and the final count of
        // 3 shows that.
        vm.addAlarm("Gone", 6, 5, 0, "")
        later()
        vm.addAlarm("Alfa", 6, 5, 2, "")
        later()
        vm.addAlarm("Radio", 6, 5, 1, "") // "Radio" itself, not the "Alfa Radio" listed before it
        AppTest.waitUntil { alarms().size == 3 }
        // The alarms come back in creation order, each holding the id of the radio picked by its
        // index: 1, 0 and 3.
        assertEquals(listOf("Beta" to "1", "Alfa" to "0", "Radio" to "3"), alarms().map { it.alarmName to it.radioId })

        vm.onDatabaseUpdated("coquí") // no name matches: the create stores nothing and does not throw
        later()
        vm.addAlarm("None", 6, 5, 0, "")
        later()
        assertEquals(3, alarms().size)
    }
}
