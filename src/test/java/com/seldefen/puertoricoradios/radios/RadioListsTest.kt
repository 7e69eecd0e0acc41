/*
 * Starts MainActivity under Robolectric and checks the radio list through its views: the grid on a
 * tablet-sized screen, how search reorders rows, swapping between the all, favorites and recents
 * tabs, storing and backing up a favorite, highlighting played radios and listing them as recents,
 * and the retry and offline texts when the list comes up empty. The helpers find the RecyclerView
 * and read each row's tvRadioName, and all of them read the lateinit activity, so a test must call
 * start, or build the activity itself, first. Results are polled with AppTest.waitUntil rather
 * than asserted at once, because the list, the database and the preferences change after the
 * action that triggers them.
 */
package com.seldefen.puertoricoradios.radios

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.database.AppDatabase
import app.favorites.FavoritesFragment
import app.radios.list.RadioGridAdapter
import app.recent.RecentRadiosFragment
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.AudioPlayingService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Through the started app: the lists, search, tabs, favorites and recents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RadioListsTest {
    /**
     * The application context, used for the database, the shared preferences, string resources and
     * the service component name.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set only by start or by the retry test. Every helper reads it, so calling one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = AppTest.reset()

    /**
     * setup() drives the activity through create, start and resume. The wait for six rows matches
     * the item count the tablet test asserts, so every test using start begins from a fully shown
     * list.
     */
    private fun start(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppTest.waitUntil { names().size == 6 }
        return activity
    }

    /**
     * The list inside the vFragment container, not just any recycler_view. The !! makes a missing
     * container or list fail the test at once.
     */
    private fun list() = activity.findViewById<View>(R.id.vFragment)!!.findViewById<RecyclerView>(R.id.recycler_view)!!

    /**
     * Only rows laid out as child views are returned, which can be fewer than the adapter's items
     * when some are off screen.
     */
    private fun rows(list: RecyclerView = list()) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Defaults to the first recycler_view in the activity and gives an empty list while there is
     * none yet, so start can poll it before the list exists.
     */
    private fun names(list: RecyclerView? = activity.findViewById(R.id.recycler_view)) =
        list?.let { rows(it).map { row -> row.findViewById<TextView>(R.id.tvRadioName)!!.text.toString() } } ?: emptyList()

    /**
     * Picks the first laid-out row with exactly this name and throws NoSuchElementException when
     * none is shown.
     */
    private fun row(name: String, list: RecyclerView = list()) =
        rows(list).first { it.findViewById<TextView>(R.id.tvRadioName)!!.text == name }

    /**
     * The fragment in vFragment inside the current navigation destination. The !! fails the test
     * if no navigation fragment is primary yet.
     */
    private fun shownFragment(): Fragment? =
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.findFragmentById(R.id.vFragment)

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun tabletShowsTheRadiosAsAGrid() {
        // The sw600dp qualifier on this test takes the place of the class-wide phone size, so the
        // list is built for a tablet.
        start()
        assertTrue(list().adapter is RadioGridAdapter)
        assertEquals(6, list().adapter!!.itemCount)
    }

    @Test
    fun searchPutsMatchesFirstOnceTheQueryIsLongerThanTwoCharacters() {
        start()
        val search = activity.findViewById<EditText>(R.id.etSearch)!!
        // A nine-character query is longer than two, so the matching radio, Plena Viva 88, is
        // expected to move to the top.
        search.setText("TRADICIÓN")
        AppTest.waitUntil { names().firstOrNull() == "Plena Viva 88" }
        // "tr" is only two characters, so no matching applies and the list falls back to its usual
        // first row, Marea Alta FM.
        search.setText("tr")
        AppTest.waitUntil { names().firstOrNull() == "Marea Alta FM" }
    }

    @Test
    fun tabsSwapTheListFragments() {
        start()
        val all = activity.findViewById<Button>(R.id.bAllRadios)!!
        val favorites = activity.findViewById<Button>(R.id.bFavorites)!!
        val recents = activity.findViewById<Button>(R.id.bRecents)!!
        // Each tab click must both show its fragment and move the selected state off the
        // previously selected button.
        favorites.performClick()
        AppTest.waitUntil { shownFragment() is FavoritesFragment }
        assertTrue(favorites.isSelected && !all.isSelected)
        recents.performClick()
        AppTest.waitUntil { shownFragment() is RecentRadiosFragment }
        assertTrue(recents.isSelected && !favorites.isSelected)
        all.performClick()
        AppTest.waitUntil { shownFragment() is RadioAllFragment }
        assertTrue(all.isSelected)
    }

    @Test
    fun favouriteIsStoredBackedUpAndListedInTheFavouritesTab() {
        start()
        // Tapping the favorite button on this row is expected to store the radio with id "5".
        row("Faro Noticias Isla").findViewById<View>(R.id.ibFavorite)!!.performClick()
        val dao = AppDatabase.getInstance(context).radioDao()
        AppTest.waitUntil { runBlocking { dao.getFavoriteRadios().first() }.map { it.id } == listOf("5") }
        val backup = context.getSharedPreferences(context.getString(R.string.sharedpref_filename_backupped), 0)
        // The backed-up preferences hold the favorite ids as a JSON array string, here ["5"].
        AppTest.waitUntil { backup.getString(context.getString(R.string.sharedpref_key_favorite_radios), null) == """["5"]""" }

        activity.findViewById<Button>(R.id.bFavorites)!!.performClick()
        // The favorites tab uses radiosList rather than recycler_view, so names and row are
        // pointed at it explicitly.
        AppTest.waitUntil { names(activity.findViewById(R.id.radiosList)) == listOf("Faro Noticias Isla") }
        // the last favorite removed from the tab: the list empties under the empty text
        row("Faro Noticias Isla", activity.findViewById(R.id.radiosList)).findViewById<View>(R.id.ibFavorite)!!.performClick()
        // With no favorites left, the adapter holds zero items and the emptyRadiosText view must
        // be visible.
        AppTest.waitUntil { activity.findViewById<RecyclerView>(R.id.radiosList)!!.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyRadiosText)!!.visibility)
    }

    @Test
    fun playedRadiosAreHighlightedAndListedAsRecentsNewestFirst() {
        // Binding answers with the service's name and no binder: playback itself is not under test here.
        shadowOf(context as android.app.Application)
            .setComponentNameAndServiceForBindService(ComponentName(context, AudioPlayingService::class.java), null)
        start()
        // Tapping a row plays that radio and marks the row selected. Tapping a second row moves
        // the selection to it.
        row("Jíbaro Stereo").performClick()
        AppTest.waitUntil { row("Jíbaro Stereo").isSelected }
        // The short pause keeps the two plays apart in time, so the newest-first order checked
        // below has a clear newest entry.
        Thread.sleep(5)
        row("Coquí Sonoro 101").performClick()
        AppTest.waitUntil { row("Coquí Sonoro 101").isSelected && !row("Jíbaro Stereo").isSelected }

        activity.findViewById<Button>(R.id.bRecents)!!.performClick()
        // Coquí Sonoro 101 was played last, so it comes before Jíbaro Stereo.
        AppTest.waitUntil { shownFragment() is RecentRadiosFragment && names(list()) == listOf("Coquí Sonoro 101", "Jíbaro Stereo") }
    }

    @Test
    fun emptyListShowsRetryAndRetryOfflineShowsTheOfflineText() {
        // Seeding the launch counter at 1 before the activity exists is the setup under which this
        // test expects the list to come up empty with a retry button.
        context.getSharedPreferences(context.getString(R.string.sharedpref_filename), 0).edit()
            .putInt(context.getString(R.string.sharedpref_key_launch_counter_key), 1).commit()
        // The activity is built directly, because start would wait for six rows that never appear
        // here.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val retry = activity.findViewById<Button>(R.id.retryButton)!!
        AppTest.waitUntil { retry.visibility == View.VISIBLE }

        // With no active network, a retry is expected to show offlineText, whose text is offline1
        // and offline2 joined by one space.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        retry.performClick()
        val offline = activity.findViewById<TextView>(R.id.offlineText)!!
        AppTest.waitUntil { offline.visibility == View.VISIBLE }
        assertEquals("${context.getString(R.string.offline1)} ${context.getString(R.string.offline2)}", offline.text.toString())
    }
}
