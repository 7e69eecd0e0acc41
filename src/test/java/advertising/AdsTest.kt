/*
 * Checks the ad code under Robolectric by writing remote config JSON into shared preferences and
 * then watching the banner views, dialogs and ad requests that follow. AppTest.reset runs before
 * each test, so singletons such as RemoteConfig and AdManager are built again and read the config
 * that restoreConfig stores. Ad loads finish in callbacks posted to the main looper. For that
 * reason every check comes after settle or AppTest.waitUntil, which step that looper; without them
 * an assertion would see the state before those callbacks ran.
 */
package advertising

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.MainApplication
import com.seldefen.puertoricoradios.Player
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.network.RemoteConfig
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import player.PlayerState

/** Ads on their stand-ins: banner, interstitial, app-open ad and the consent's request extras. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the same preference file that restoreConfig hands to RemoteConfig.initialize.
     */
    private val prefs by lazy { context.getSharedPreferences(context.getString(R.string.sharedpref_filename), 0) }

    @Before
    fun setUp() = AppTest.reset()

    /** Runs the main looper ten times, with short pauses for work on other threads. */
    private fun settle() = repeat(10) { AppTest.waitUntil { true }; Thread.sleep(20) }

    /**
     * Gives null when the container is absent, holds no AdView, or holds more than one, because
     * singleOrNull gives null in that case.
     */
    private fun banner(activity: Activity) = activity.findViewById<FrameLayout>(R.id.bannerContainer)
        ?.let { container -> (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<AdView>().singleOrNull() }

    private fun bannerUnit(activity: Activity) = banner(activity)?.adUnitId

    /**
     * Stores the JSON under the remote config key with commit, which writes synchronously, and
     * then initializes the shared RemoteConfig again from that preference. The new values reach
     * observers only later, so every caller waits on them afterwards.
     */
    private fun restoreConfig(json: String) {
        prefs.edit().putString(context.getString(R.string.sharedpref_key_remoteconfig), json).commit()
        RemoteConfig.getInstance().initialize(MainScope(), null, prefs, context.getString(R.string.sharedpref_key_remoteconfig))
    }

    @Test
    fun bannerShowsTheBestFloorAndTheControlGroupUsesOnlyTheControlUnit() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no config restored, the first banner after launch uses the banner_manueel_high
        // unit.
        AppTest.waitUntil { bannerUnit(activity) == context.getString(R.string.banner_manueel_high) }

        // A new interstitial optimization value leaves the banner as it is; a new banner value reloads it.
        val banner = activity.findViewById<FrameLayout>(R.id.bannerContainer).getChildAt(0)
        restoreConfig("""{"interstitialAdOptimization":"0"}""")
        AppTest.waitUntil { RemoteConfig.getInstance().interstitialAdOptimizationData.value == "0" }
        // Gives any reload that the interstitial value might trigger time to run before the
        // identity check below.
        settle()
        // The same object as before means no new AdView was added for the interstitial change.
        assertSame(banner, activity.findViewById<FrameLayout>(R.id.bannerContainer).getChildAt(0))
        restoreConfig("""{"bannerAdOptimization":"0","bannerType":"ADAPTIVE"}""")
        // A new banner value does replace the view, and the replacement uses the
        // banner_controlegroep unit.
        AppTest.waitUntil { bannerUnit(activity) == context.getString(R.string.banner_controlegroep) }
        // the adaptive banner is as wide as the screen
        assertEquals("${context.resources.configuration.screenWidthDp}x50", banner(activity)!!.adSize.toString())
    }

    @Test
    fun interstitialAfterAPlayMutesThePlayerUntilDismissed() {
        // Player's constructor starts the local stream server and binds the audio service. The
        // activity is set up directly here instead of through start(), so the interstitial
        // listener that mutes the player stays in place.
        val p = Player()
        p.activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppTest.waitUntil { p.list().adapter?.itemCount == 6 }
        settle()  // the first launch loads the interstitial
        // Plays the first listed radio from the local server, and the play is what shows the
        // loaded interstitial as a dialog.
        p.tap("/ok")
        p.run { ShadowDialog.getLatestDialog()?.isShowing == true }
        // While the dialog shows, the service is MUTED and the player volume is 0, but it is not
        // stopped.
        p.run { p.svc.getState() == PlaybackState.MUTED }
        assertEquals(0f, p.volume())
        ShadowDialog.getLatestDialog().dismiss()
        p.run { p.svc.getState() == PlaybackState.PLAYING && p.volume() == 1f }
        // Shut down here because this class has no @After for the Player's server.
        p.server.shutdown()
    }

    @Test
    fun appOpenAdShowsFromTheFourthLaunchAndIsFetchedAgainWhenOld() {
        // Restored before the manager exists, so AppOpenManager reads these values from its first
        // start.
        restoreConfig("""{"appOpenChance":"1","showAdOpen":"1"}""")
        AppTest.waitUntil { RemoteConfig.getInstance().appOpenChance == "1" }
        // Built on the application and driven by calling onActivityStarted by hand with a plain
        // Activity, not through lifecycle callbacks.
        val manager = AppOpenManager(context as MainApplication)
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val counterKey = context.getString(R.string.sharedpref_key_launch_counter_key)

        // At a launch counter of 3, two starts in a row show no dialog, even though the second
        // would find anything the first had fetched.
        prefs.edit().putInt(counterKey, 3).commit()
        manager.onActivityStarted(activity)
        AppTest.waitUntil { true }
        manager.onActivityStarted(activity)
        assertNull(ShadowDialog.getLatestDialog())

        prefs.edit().putInt(counterKey, 4).commit()
        // At 4 the ad becomes possible, but this first start only fetches because nothing is
        // loaded yet.
        manager.onActivityStarted(activity)  // nothing loaded yet: fetches
        AppTest.waitUntil { true }
        // Moves the private loadTime back by 4 × 3,600,000 ms, which is four hours, through
        // reflection; renaming that field breaks this test.
        val loadTime = AppOpenManager::class.java.getDeclaredField("loadTime").apply { isAccessible = true }
        loadTime.setLong(manager, loadTime.getLong(manager) - 4 * 3_600_000L)
        manager.onActivityStarted(activity)  // four hours old: fetched again, not shown
        AppTest.waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
        // The ad fetched again by the previous start is fresh, so this start shows it.
        manager.onActivityStarted(activity)
        AppTest.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun interstitialControlGroupShowsItsOneFloorAndTheChanceGateSkipsLaterShows() {
        restoreConfig("""{"interstitialAdOptimization":"0","interstitialChance":"1"}""")
        // Waits for both values because RemoteConfig applies a restored config only later.
        AppTest.waitUntil { RemoteConfig.getInstance().interstitialChance == "1" && RemoteConfig.getInstance().interstitialAdOptimizationData.value == "0" }
        val interstitial = Interstitial(MainScope())
        var shown = 0
        interstitial.setListener(object : Interstitial.InterstitialListener {
            override fun onShown() { shown++ }
            override fun onDismissed() {}
        })
        // Interstitial.show takes the activity wrapped in a WeakReference.
        val activity = java.lang.ref.WeakReference<Activity>(Robolectric.buildActivity(Activity::class.java).setup().get())
        interstitial.show(activity)  // nothing loaded yet: loads instead
        settle()
        assertEquals(0, shown)
        interstitial.show(activity)
        // The second show finds the ad loaded by the first call and shows it, which fires onShown
        // once.
        AppTest.waitUntil { shown == 1 }
        ShadowDialog.getLatestDialog().dismiss()
        settle()
        interstitial.show(activity)  // an ad was shown and the draw of 1 always hits 0: skipped
        // Single looper steps instead of a condition wait, because a skipped show produces nothing
        // to wait for; shown stays at 1.
        repeat(5) { AppTest.waitUntil { true } }
        assertEquals(1, shown)
    }

    @Test
    fun adRequestsAreNonPersonalisedOnlyWhenRefused() {
        // Reads the npa extra that the request attaches for the AdMob adapter, giving null when
        // the bundle or the key is absent.
        fun npa() = AdManager.getInstance().createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")
        // With personalizedAds holding no value yet, the request carries no npa extra.
        assertNull(npa())
        PlayerState.getInstance().getPersonalizedAds().value = true
        assertNull(npa())
        PlayerState.getInstance().getPersonalizedAds().value = false
        assertEquals("1", npa())
        // Requests are built as AdManagerAdRequest, the Ad Manager subclass of AdRequest.
        assertTrue(AdManager.getInstance().createAdRequest() is com.google.android.gms.ads.admanager.AdManagerAdRequest)
    }
}
