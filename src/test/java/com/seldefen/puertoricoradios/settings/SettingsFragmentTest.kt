/*
 * Opens the settings screen of a started MainActivity under Robolectric and checks what it shows
 * and starts: the version label and its fallbacks, the battery status, its dialogs, the store,
 * privacy and terms pages, the sleep timer against a bound AudioPlayingService, the ad-consent
 * choice and how it persists, and the countdown format. start waits until the launch counter is
 * positive. openSettings taps the settings button and waits until the nav host's primary fragment
 * is SettingsFragment, and the tests reach the settings views only after that. After every tap,
 * click runs AppTest.waitUntil with a condition that already holds, and opened reads the URI of
 * the activity Robolectric recorded as started.
 */
package com.seldefen.puertoricoradios.settings

import advertising.AdManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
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
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.AudioPlayingService
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import core.TextSanitizer
import dialogs.RatePromptDialog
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
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Keys come from string resources, so the tests read and seed the same preference names the
     * app uses.
     */
    private val prefs = context.getSharedPreferences(context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
    private val launches = context.getString(R.string.sharedpref_key_launch_counter_key)
    private val timer = context.getString(R.string.sharedpref_key_timer)
    private val personalized = context.getString(R.string.sharedpref_key_personalized_ads)

    @Before
    fun setUp() = AppTest.reset()

    /**
     * A positive launch counter is the sign that the app's own start-up has run. The settings test
     * also expects it to rise by one per start, from 2 to 3.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { AppTest.waitUntil { prefs.getInt(launches, 0) > 0 } }

    /**
     * Waits on the nav host's primary fragment rather than on a view, and returns that fragment so
     * its child dialogs can be looked up by tag.
     */
    private fun MainActivity.openSettings(): SettingsFragment {
        click(R.id.ibSettings)
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        AppTest.waitUntil { host.childFragmentManager.primaryNavigationFragment is SettingsFragment }
        return host.childFragmentManager.primaryNavigationFragment as SettingsFragment
    }

    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); AppTest.waitUntil { true } }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Taps, then returns the data URI of the next activity Robolectric saw started. If nothing was
     * started, reading data throws.
     */
    private fun MainActivity.opened(id: Int) = click(id).let { shadowOf(this).nextStartedActivity.data.toString() }
    /**
     * The cast fails the test if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Null when no dialog with this tag has been added to the fragment.
     */
    private fun SettingsFragment.dialog(tag: String) = childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun settingsShowsVersionAndBatteryAndOpensItsDialogsPagesAndBack() {
        // The seeded values feed the label checked below. Launch count 2 becomes 3 after this
        // start and shows as L3, and radio version "7" shows as radios v7 after the version name
        // 1.0.0.
        prefs.edit().putInt(launches, 2).putString(context.getString(R.string.sharedpref_key_radio_version), "7").commit()
        // The package is reported as ignoring battery optimizations, so the screen must show
        // battery_optimized with the ic_battery icon.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        val activity = start()
        AppTest.waitUntil { prefs.getInt(launches, 0) == 3 }
        val settings = activity.openSettings()

        assertEquals("1.0.0 - L3 · radios v7", activity.text(R.id.tvVersion))
        assertEquals(context.getString(R.string.battery_optimized), activity.text(R.id.tvBatteryStatus))
        assertEquals(R.drawable.ic_battery, shadowOf(activity.findViewById<ImageView>(R.id.ivBatteryStatus).drawable).createdFromResId)
        activity.click(R.id.clAudioProblems)
        // Audio problems opens the battery optimization dialog as a child of the settings
        // fragment.
        assertTrue(settings.dialog("BatteryOptimizationDialog")!!.dialog!!.isShowing)
        assertEquals("market://details?id=com.seldefen.puertoricoradios", activity.opened(R.id.clRate))
        assertEquals("https://example.com/privacy", activity.opened(R.id.clPrivacyPolicy))
        assertEquals("https://example.com/terms", activity.opened(R.id.clTermsAndServices))
        activity.click(R.id.clGDPR)
        // The consent dialog's positive button carries the consent_personalized label.
        assertEquals(context.getString(R.string.consent_personalized), latestDialog().getButton(BUTTON_POSITIVE).text)

        activity.click(R.id.btnBack)
        // Back returns to the main screen, where the settings button exists again.
        AppTest.waitUntil { activity.findViewById<View>(R.id.ibSettings) != null }
    }

    @Test
    fun versionLabelAndStorePageFallBackWithoutPackageInfoLaunchCounterOrStoreApp() {
        val web = "https://play.google.com/store/apps/details?id=com.seldefen.puertoricoradios"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(context).checkActivities(true)
        val activity = start()
        // Removing the package info and the launch counter after start leads to the expected
        // fallback label "0.0.0 - L1 · radios v1".
        shadowOf(context.packageManager).removePackage(context.packageName)
        prefs.edit().remove(launches).commit()
        activity.openSettings()
        assertEquals("0.0.0 - L1 · radios v1", activity.text(R.id.tvVersion))

        assertEquals(web, activity.opened(R.id.clRate))
        RatePromptDialog().show(activity) // as shown on some visits
        AppTest.waitUntil { true }
        // The rate prompt's positive button must reach the same web fallback.
        latestDialog().getButton(BUTTON_POSITIVE).performClick()
        AppTest.waitUntil { true }
        assertEquals(web, shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun sleepTimerIsOfferedOnlyWhilePlayingAndRunsOnTheService() {
        // The service as the system would create, start and bind it; its player is told it plays.
        val service = Robolectric.buildService(AudioPlayingService::class.java).create().startCommand(0, 1).get()
        // Binding returns the real binder of this built service, so the app talks to this instance
        // and the test can set and read its state.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, AudioPlayingService::class.java), service.onBind(null))
        val activity = start()
        AdManager.getInstance().unregisterActivity() // no interstitial over this test
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        AppTest.waitUntil { list.adapter?.itemCount == 6 }
        // Tapping the first of the six rows plays a radio before settings opens.
        list.getChildAt(0).performClick()
        val settings = activity.openSettings()
        val looper = shadowOf(Looper.getMainLooper())
        val countdown = activity.findViewById<TextView>(R.id.tvSleepTimerCountdown)

        activity.click(R.id.clSleepTimer)
        // Before the service reports playing, the sleep timer only shows a SimpleTextDialog whose
        // text argument is play_audio_first.
        assertEquals(context.getString(R.string.play_audio_first), settings.dialog("SimpleTextDialog")!!.requireArguments().getString("text"))
        service.onIsPlayingChanged(true)
        fun chooseFifteenMinutes() {
            activity.click(R.id.clSleepTimer)
            (settings.dialog("SleepTimerDialog")!!.dialog as AlertDialog).listView.performItemClick(null, 0, 0)
            AppTest.waitUntil { true }
        }
        chooseFifteenMinutes()
        // Each poll moves the main looper on two seconds. A stored value in 1..899 shows the timer
        // running below its start of 15:00, so the countdown reads 14:xx.
        AppTest.waitUntil { looper.idleFor(Duration.ofSeconds(2)); prefs.getInt(timer, -1) in 1..899 }
        assertTrue(countdown.visibility == View.VISIBLE && countdown.text.startsWith("14:"))

        activity.click(R.id.clSleepTimer) // a second tap cancels both timers
        AppTest.waitUntil { prefs.getInt(timer, -1) == 0 }
        looper.idleFor(Duration.ofMinutes(16))
        // Sixteen minutes pass the fifteen-minute mark, yet after the cancel the service still
        // plays and the countdown stays hidden.
        assertEquals(View.GONE to PlaybackState.PLAYING, countdown.visibility to service.getState())

        chooseFifteenMinutes()
        looper.idleFor(Duration.ofMinutes(16))
        // Left to run, the same fifteen-minute choice stops playback once sixteen minutes have
        // passed.
        assertEquals(View.GONE to PlaybackState.STOPPED, countdown.visibility to service.getState())
    }

    @Test
    fun consentChoiceReachesThePreferenceAndIsReadBackAtTheNextStart() {
        val activity = start()
        activity.openSettings()
        // Positive must store true and negative false. Each pass reads the preference with the
        // opposite default, so a missing value fails the check.
        for ((button, choice) in listOf(BUTTON_POSITIVE to true, BUTTON_NEGATIVE to false)) {
            activity.click(R.id.clGDPR)
            latestDialog().getButton(button).performClick()
            AppTest.waitUntil { true }
            assertEquals(choice to choice, prefs.getBoolean(personalized, !choice) to PlayerState.getInstance().getPersonalizedAds().value)
        }
        AppTest.reset()
        start()
        // The last choice was false, and the test expects PlayerState to hold it again after a
        // fresh start.
        AppTest.waitUntil { PlayerState.getInstance().getPersonalizedAds().value == false }
    }

    @Test
    fun countdownTextShowsMinutesAndSecondsAndHoursOnlyWhenNeeded() {
        // Milliseconds map to mm:ss with seconds cut, not rounded: 59,999 gives 00:59. Hours
        // appear only from one hour up and are not padded: 3,723,000 is 1 h 2 m 3 s, giving
        // 1:02:03.
        assertEquals(
            listOf("00:00", "00:59", "15:00", "1:02:03"),
            listOf(0L, 59_999L, 900_000L, 3_723_000L).map { TextSanitizer.getInstance().formatTime(it) }
        )
    }
}
