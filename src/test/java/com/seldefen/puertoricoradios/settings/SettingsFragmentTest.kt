package com.seldefen.puertoricoradios.settings

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import advertising.AdManager
import app.player.ui.AudioPlayerViewModel
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.AudioPlayingService
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import core.TextSanitizer
import dialogs.SimpleTextDialog
import dialogs.SleepTimerDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import player.PlayerState

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences(context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
    private fun key(id: Int) = context.getString(id)

    @Before
    fun setUp() = AppTest.reset()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> AppTest.waitUntil { prefs.getInt(key(R.string.sharedpref_key_launch_counter_key), 0) > 0 } }

    private fun MainActivity.openSettings(): SettingsFragment {
        findViewById<View>(R.id.ibSettings).performClick()
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        AppTest.waitUntil { host.childFragmentManager.primaryNavigationFragment is SettingsFragment }
        return host.childFragmentManager.primaryNavigationFragment as SettingsFragment
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { AppTest.waitUntil { true } }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.startedUri() = shadowOf(this).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data.toString()

    @Test
    fun settingsShowsVersionAndBatteryAndOpensPagesConsentAndBack() {
        prefs.edit().putInt(key(R.string.sharedpref_key_launch_counter_key), 2).putString(key(R.string.sharedpref_key_radio_version), "7").commit()
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        val activity = start()
        AppTest.waitUntil { prefs.getInt(key(R.string.sharedpref_key_launch_counter_key), 0) == 3 }
        val settings = activity.openSettings()

        assertEquals("1.0.0 - L3 · radios v7", activity.text(R.id.tvVersion))
        assertEquals(key(R.string.battery_optimized), activity.text(R.id.tvBatteryStatus))
        assertEquals(R.drawable.ic_battery, shadowOf(activity.findViewById<ImageView>(R.id.ivBatteryStatus).drawable).createdFromResId)
        activity.click(R.id.clAudioProblems)
        assertTrue(settings.childFragmentManager.findFragmentByTag("BatteryOptimizationDialog")!!.isAdded)

        activity.click(R.id.clRate)
        assertEquals("market://details?id=com.seldefen.puertoricoradios", activity.startedUri())
        activity.click(R.id.clPrivacyPolicy)
        assertEquals("https://example.com/privacy", activity.startedUri())
        activity.click(R.id.clTermsAndServices)
        assertEquals("https://example.com/terms", activity.startedUri())

        activity.click(R.id.clGDPR)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        activity.click(R.id.btnBack)
        AppTest.waitUntil { activity.findViewById<View>(R.id.ibSettings) != null }
    }

    @Test
    fun sleepTimerIsOfferedOnlyWhilePlayingAndRunsOnTheService() {
        val service = Robolectric.buildService(AudioPlayingService::class.java).create().startCommand(0, 1).get()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .setComponentNameAndServiceForBindService(ComponentName(context, AudioPlayingService::class.java), service.onBind(null))
        val activity = start()
        AdManager.getInstance().unregisterActivity() // no interstitial over this test
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        AppTest.waitUntil { (list.adapter?.itemCount ?: 0) == 6 }
        list.getChildAt(0).performClick()
        val settings = activity.openSettings()
        val looper = shadowOf(Looper.getMainLooper())
        val stored = { prefs.getInt(key(R.string.sharedpref_key_timer), -1) }

        activity.click(R.id.clSleepTimer)
        assertTrue(settings.childFragmentManager.findFragmentByTag("SimpleTextDialog") is SimpleTextDialog)

        service.onIsPlayingChanged(true) // the player reports playing
        val player = { settings.requireActivity().let { a -> androidx.lifecycle.ViewModelProvider(a)[AudioPlayerViewModel::class.java].playerStatus.value } }
        assertEquals(PlaybackState.PLAYING, player())
        fun chooseFifteenMinutes() {
            activity.click(R.id.clSleepTimer)
            val dialog = (settings.childFragmentManager.findFragmentByTag("SleepTimerDialog") as SleepTimerDialog).dialog as AlertDialog
            dialog.listView.performItemClick(null, 0, 0)
            AppTest.waitUntil { true }
        }
        chooseFifteenMinutes()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvSleepTimerCountdown).visibility)
        AppTest.waitUntil { looper.idleFor(Duration.ofSeconds(2)); stored() in 1..899 }
        assertTrue(activity.text(R.id.tvSleepTimerCountdown).startsWith("14:"))

        activity.click(R.id.clSleepTimer) // second tap cancels
        AppTest.waitUntil { stored() == 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvSleepTimerCountdown).visibility)
        looper.idleFor(Duration.ofMinutes(16))
        assertEquals(PlaybackState.PLAYING, service.getState())

        chooseFifteenMinutes()
        looper.idleFor(Duration.ofMinutes(16))
        assertEquals(PlaybackState.STOPPED, service.getState())
        assertEquals(PlaybackState.STOPPED, player())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvSleepTimerCountdown).visibility)
    }

    @Test
    fun versionLabelFallsBackWithoutPackageInfoOrLaunchCounter() {
        val activity = start()
        shadowOf(context.packageManager).removePackage(context.packageName)
        prefs.edit().remove(key(R.string.sharedpref_key_launch_counter_key)).commit()
        activity.openSettings()
        assertEquals("0.0.0 - L1 · radios v1", activity.text(R.id.tvVersion))
    }

    @Test
    fun consentChoiceReachesThePreferenceAndIsReadBackAtTheNextStart() {
        val activity = start()
        activity.openSettings()
        for ((button, personalized) in listOf(DialogInterface.BUTTON_POSITIVE to true, DialogInterface.BUTTON_NEGATIVE to false)) {
            activity.click(R.id.clGDPR)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            AppTest.waitUntil { true }
            assertEquals(personalized, prefs.getBoolean(key(R.string.sharedpref_key_personalized_ads), !personalized))
            assertEquals(personalized, PlayerState.getInstance().getPersonalizedAds().value)
        }
        AppTest.reset()
        start()
        AppTest.waitUntil { PlayerState.getInstance().getPersonalizedAds().value == false }
    }

    @Test
    fun countdownTextShowsMinutesAndSecondsAndHoursWhenNeeded() {
        val sanitizer = TextSanitizer.getInstance()
        assertEquals(listOf("00:00", "00:59", "15:00", "1:02:03"), listOf(0L, 59_999L, 900_000L, 3_723_000L).map { sanitizer.formatTime(it) })
    }
}
