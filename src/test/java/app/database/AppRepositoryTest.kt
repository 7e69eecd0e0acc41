/*
 * Checks the order of AppRepository's sorted flows against a fresh in-memory Room database in each
 * test, and checks how RadiosViewModel reads, writes and applies the favorites backup. The search
 * query that reorders the list comes from the PlayerState singleton, which AppTest.reset replaces
 * before each test, so no query carries over between tests.
 */
package app.database

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.database.entities.DatabaseRadio
import app.database.entities.RecentRadio
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.radios.RadiosViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.PlayerState

/** The ordering rules of the radio lists and the favorites backup they rest on. */
@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    private lateinit var repository: AppRepository

    @Before
    fun setUp() {
        AppTest.reset()
        // Because the database is in memory, nothing persists between tests, and tearDown closes
        // it.
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        // Called after the reset, so the repository wraps this test's DAO and not the one from an
        // earlier test.
        repository = AppRepository.getInstance(db.radioDao())
    }

    @After
    fun tearDown() = db.close()

    /**
     * The likes and data strings drive the sorting and the query matching; the URL only needs to
     * differ between radios.
     */
    private fun radio(id: String, name: String, likes: String, data: String, favorized: Boolean = false) =
        DatabaseRadio(id, name, "", "http://127.0.0.1/$id", likes, data, favorized)

    /**
     * Reads one emission of the sorted flow, which already reflects the current search query.
     */
    private fun names() = runBlocking { repository.allRadiosSortedFlow.first().map { it.name } }

    @Test
    fun radiosSortByLikesThenNameAndQueryMatchesGoFirstAboveTwoCharacters() = runBlocking {
        listOf(radio("a", "Zeta", "10", "salsa"), radio("b", "Alfa", "10", "news"), radio("c", "Beta", "many", "salsa news"),
            radio("d", "Gama", "7", "talk")).forEach { repository.updateRadio(it) }
        // Likes compare as numbers, highest first, then by name. Alfa and Zeta tie at 10, Gama has
        // 7, and Beta's non-numeric likes sort last; a string compare would have put 7 first.
        assertEquals(listOf("Alfa", "Zeta", "Gama", "Beta"), names())
        PlayerState.getInstance().searchQuery.value = "sa"
        // A two-character query leaves the order unchanged.
        assertEquals(listOf("Alfa", "Zeta", "Gama", "Beta"), names())
        PlayerState.getInstance().searchQuery.value = "sal"
        // Zeta and Beta, whose data contains salsa, move to the front in their usual order, and
        // the rest follow.
        assertEquals(listOf("Zeta", "Beta", "Alfa", "Gama"), names())
    }

    @Test
    fun recentRadiosComeNewestFirst() = runBlocking {
        listOf(1L to "One", 3L to "Three", 2L to "Two").forEach { (clicked, name) ->
            repository.insertRecentRadio(RecentRadio(name, name, "", "", "0", "", false, clicked))
        }
        // The order follows the click times 3, 2 and 1, not the order of insertion.
        assertEquals(listOf("Three", "Two", "One"), repository.recentRadiosSortedFlow.first().map { it.name })
    }

    @Test
    fun favouritesBackupIsWrittenReadAndAppliedAgain() {
        val backup = context.getSharedPreferences(context.getString(R.string.sharedpref_filename_backupped), 0)
        val key = context.getString(R.string.sharedpref_key_favorite_radios)
        runBlocking { listOf(radio("a", "Zeta", "1", ""), radio("b", "Alfa", "2", "")).forEach { repository.updateRadio(it) } }
        // The malformed backup is written before the view model exists.
        backup.edit().putString(key, "not json").commit()
        val viewModel = RadiosViewModel(context, repository)
        viewModel.radiosLiveData.observeForever {}
        AppTest.waitUntil { viewModel.radiosLiveData.value?.size == 2 }

        // Malformed backup: read as empty, so restoring changes nothing.
        viewModel.updateMissingRadioFavorites()
        AppTest.waitUntil { PlayerState.getInstance().favoritesSynced }
        viewModel.favor(viewModel.radiosLiveData.value!!.first { it.id == "a" })
        // A favor writes the backup as a JSON array of ids, and favoring the same radio again
        // removes it and writes an empty array.
        AppTest.waitUntil { backup.getString(key, null) == """["a"]""" }
        AppTest.waitUntil { viewModel.radiosLiveData.value!!.first { it.id == "a" }.favorized }
        viewModel.favor(viewModel.radiosLiveData.value!!.first { it.id == "a" })
        AppTest.waitUntil { backup.getString(key, null) == "[]" }

        // A backed-up favorite missing from the database is favored again after a refresh.
        backup.edit().putString(key, "[\"b\"]").commit()
        // Applies the backup to the database, so b becomes the only favorite while a, dropped from
        // the backup a step earlier, stays unfavored.
        viewModel.onUpdateFinished()
        AppTest.waitUntil { runBlocking { db.radioDao().getFavoriteRadios().first() }.map { it.id } == listOf("b") }

        // A missing key reads as no favorites.
        AppTest.waitUntil { viewModel.radiosLiveData.value!!.let { radios -> radios.count { it.favorized } == 1 && radios.first { it.id == "b" }.favorized } }
        backup.edit().remove(key).commit()
        // With the key gone, favoring a writes only a, even though b is still a favorite in the
        // database; the backup is built from what was read, not from the database.
        viewModel.favor(viewModel.radiosLiveData.value!!.first { it.id == "a" })
        AppTest.waitUntil { backup.getString(key, null) == """["a"]""" }
    }
}
