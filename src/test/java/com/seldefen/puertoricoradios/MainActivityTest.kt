/*
 * Launches the main activity once under Robolectric and checks what a first launch leaves behind.
 * Every station in the radiostations.txt asset is stored, the list is ordered by likes then name,
 * the launch counter is 1, and the audio notification channel exists. AppTest.reset makes this
 * launch a first one.
 */
package com.seldefen.puertoricoradios

import android.app.NotificationManager
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.database.AppDatabase
import app.radios.list.AllRadiosListAdapter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = AppTest.reset()

    @Test
    fun firstLaunchStoresAssetStationsAndListsThemByLikesThenName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        AppTest.waitUntil { (list.adapter?.itemCount ?: 0) == 6 }

        val stored = runBlocking { AppDatabase.getInstance(context).radioDao().getAllRadios().first() }
        // Each non-blank asset line carries one station id, pulled out by the regex. Sorting both
        // sides ignores the storage order but still catches missing or extra stations.
        val assetIds = context.assets.open("radiostations.txt").bufferedReader().readLines()
            .filter { it.isNotBlank() }.map { Regex("\"id\": \"(\\w+)\"").find(it)!!.groupValues[1] }
        assertEquals(assetIds.sorted(), stored.map { it.id }.sorted())
        assertEquals(
            listOf("Marea Alta FM", "Coquí Sonoro 101", "Jíbaro Stereo", "Brisa del Yunque Radio", "Plena Viva 88", "Faro Noticias Isla"),
            (list.adapter as AllRadiosListAdapter).currentList.map { it.name }
        )
        val prefs = context.getSharedPreferences(context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
        // The default of 0 makes a missing counter fail the check instead of passing it.
        assertEquals(1, prefs.getInt(context.getString(R.string.sharedpref_key_launch_counter_key), 0))
        val notifications = context.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(context.getString(R.string.current_audio_channel_id)))
    }
}
