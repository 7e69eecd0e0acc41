/*
 * Checks how RemoteConfig restores values from preferences, fetches new ones from the JSON file
 * named by the remoteconfig.file property, and stores them. It also checks how stations are
 * refreshed from radiostations.txt under the storage.root folder. Both properties point into a
 * temporary folder and are cleared after each test. The first test launches MainActivity twice
 * around a version bump. The second calls initialize and fetchAndUpdateRemoteConfig directly to
 * show that a failed fetch, equal values and an equal radio version leave storage untouched.
 */
package com.seldefen.puertoricoradios.network

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.database.AppDatabase
import app.database.AppRepository
import app.radios.list.AllRadiosListAdapter
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Remote Config restored, fetched and stored, and the radio database refreshed from Storage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemoteConfigTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { context.getSharedPreferences(context.getString(R.string.sharedpref_filename), 0) }
    private val configKey by lazy { context.getString(R.string.sharedpref_key_remoteconfig) }
    private val versionKey by lazy { context.getString(R.string.sharedpref_key_radio_version) }

    @Before
    fun setUp() {
        AppTest.reset()
        System.setProperty("storage.root", folder.newFolder("storage").path)
    }

    @After
    fun tearDown() {
        System.clearProperty("remoteconfig.file")
        System.clearProperty("storage.root")
    }

    /**
     * Writes the ten values as a flat JSON object to a new temporary file and makes that file the
     * fetch source. It returns the map so it can be compared with what gets stored.
     */
    private fun serveConfig(radioVersion: String): Map<String, String> {
        val values = mapOf(
            "radioVersion" to radioVersion, "podcastVersion" to "1", "bannerType" to "SMART", "showAdOpen" to "1",
            "appOpenAdOptimization" to "1", "bannerAdOptimization" to "2", "interstitialAdOptimization" to "1",
            "nativeAdOptimization" to "1", "appOpenChance" to "3", "interstitialChance" to "4"
        )
        val file = folder.newFile()
        file.writeText(JSONObject(values).toString())
        System.setProperty("remoteconfig.file", file.path)
        return values
    }

    /**
     * Returns names in adapter order, or an empty list when the list or its adapter is not there
     * yet, so waits can poll before the list exists.
     */
    private fun names(activity: MainActivity) =
        (activity.findViewById<RecyclerView>(R.id.recycler_view)?.adapter as AllRadiosListAdapter?)?.currentList?.map { it.name } ?: emptyList()

    /**
     * Turns a stored JSON object into a string map, so key order and formatting do not affect
     * comparisons.
     */
    private fun stored(json: String) = JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }

    /** Lets work that shows no result (a failed fetch, a skipped update) finish. */
    private fun settle() = repeat(25) { AppTest.waitUntil { true }; Thread.sleep(20) }

    @Test
    fun newerRadioVersionRefreshesTheStationsAndKeepsFavourites() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The bundled assets give six stations on the first launch.
        AppTest.waitUntil { names(first.get()).size == 6 }
        val list = first.get().findViewById<RecyclerView>(R.id.recycler_view)!!
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvRadioName)!!.text == "Faro Noticias Isla" }
            .findViewById<View>(R.id.ibFavorite)!!.performClick()
        val dao = AppDatabase.getInstance(context).radioDao()
        // Faro Noticias Isla has id 5, and the favourite must reach the database before the
        // activity is destroyed.
        AppTest.waitUntil { runBlocking { dao.getFavoriteRadios().first() }.map { it.id } == listOf("5") }
        first.pause().stop().destroy()

        // The new station list renames one station and adds id 7. Written under storage.root, it
        // becomes what the refresh reads.
        val stations = context.assets.open("radiostations.txt").bufferedReader().readLines().filter { it.isNotBlank() }
            .map { it.replace("Marea Alta FM", "Marea Alta 107") } +
            """{"id": "7", "name": "Isla Verde Jazz", "slogan": "Jazz", "audioUrl": "http://127.0.0.1:8000/7.mp3", "likes": "5000", "data": "isla verde jazz"}"""
        File(System.getProperty("storage.root"), "radiostations.txt").writeText(stations.joinToString("\n"))
        // Serving radioVersion 2 is what makes the next launch refresh the stations.
        val served = serveConfig("2")

        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The list then starts with the added and renamed stations, and the favourite with id 5
        // survives the refresh.
        AppTest.waitUntil { names(second.get()).take(2) == listOf("Isla Verde Jazz", "Marea Alta 107") }
        AppTest.waitUntil { prefs.getString(versionKey, null) == "2" }
        assertEquals(listOf("5"), runBlocking { dao.getFavoriteRadios().first() }.map { it.id })
        assertEquals(served, stored(prefs.getString(configKey, "{}")!!))
        assertEquals("2", RemoteConfig.getInstance().bannerAdOptimizationData.value)
    }

    @Test
    fun restoreFetchFailureAndUnchangedValuesFollowTheirRules() {
        val remote = RemoteConfig.getInstance()
        val scope = MainScope()
        // Restore: present keys are taken, missing ones fall back to the defaults.
        prefs.edit().putString(configKey, """{"radioVersion":"5","interstitialChance":"7"}""").commit()
        // With no repository, initialize only restores values. radioVersion 5 and
        // interstitialChance 7 come from preferences, and the rest fall back to defaults such as
        // bannerType SMART and appOpenChance 3.
        remote.initialize(scope, null, prefs, configKey)
        AppTest.waitUntil { remote.interstitialChance == "7" }
        assertEquals(listOf("7", "SMART", "3"), listOf(remote.interstitialChance, remote.bannerType, remote.appOpenChance))

        val repository = AppRepository.getInstance(AppDatabase.getInstance(context).radioDao())
        remote.initialize(scope, repository, prefs, configKey)
        // A failed fetch (no file) changes nothing.
        System.setProperty("remoteconfig.file", File(folder.root, "missing.json").path)
        remote.fetchAndUpdateRemoteConfig(versionKey)
        settle()
        assertEquals("5", remote.radioVersion)
        // The stored string is compared exactly, so even a rewrite of identical values would fail
        // here.
        assertEquals("""{"radioVersion":"5","interstitialChance":"7"}""", prefs.getString(configKey, null))

        // Values equal to the stored ones are not written again; an equal radio version leaves the
        // database and the stored version alone.
        prefs.edit().putString(versionKey, "3").commit()
        val served = serveConfig("3")
        remote.fetchAndUpdateRemoteConfig(versionKey)
        AppTest.waitUntil { prefs.getString(configKey, null)?.let { stored(it) } == served }
        // A trailing space makes the stored text differ from any fresh serialization while still
        // parsing to the same values, so a rewrite would show.
        val written = prefs.getString(configKey, null) + " "
        prefs.edit().putString(configKey, written).commit()
        AppTest.reset()
        // Stations are available under storage.root, so an empty station table at the end shows
        // the refresh was skipped, not that it had nothing to read.
        File(System.getProperty("storage.root"), "radiostations.txt").writeText(context.assets.open("radiostations.txt").reader().readText())
        val fresh = AppRepository.getInstance(AppDatabase.getInstance(context).radioDao())
        RemoteConfig.getInstance().initialize(scope, fresh, prefs, configKey)
        // Waits until the values restored from the edited string are in place before fetching.
        AppTest.waitUntil { RemoteConfig.getInstance().interstitialChance == "4" && RemoteConfig.getInstance().bannerAdOptimizationData.value == "2" }
        RemoteConfig.getInstance().fetchAndUpdateRemoteConfig(versionKey)
        settle()
        // The same config with the same radio version 3 leaves the stored string, the stored
        // version and the empty station table all untouched.
        assertEquals(written, prefs.getString(configKey, null))
        assertEquals("3", prefs.getString(versionKey, null))
        assertEquals(0, runBlocking { fresh.allRadiosSortedFlow.first() }.size)
    }
}
