/*
 * Exposes the database contents as domain-model flows and passes writes straight to the DAO. Each
 * radio flow combines a DAO query with the shared search query from PlayerState, so a change to
 * either one runs the conversion and ordering again. The all and favorite radio lists put query
 * matches first and sort by likes, then by name. The recent list sorts by most recent click.
 * Sorting runs in withContext on the injected dispatcher, which defaults to Dispatchers.IO, and
 * callers get the single shared instance through getInstance.
 */
package app.database

import app.database.entities.Alarm
import app.database.entities.DatabaseRadio
import app.database.entities.RecentRadio
import app.database.entities.DatabaseTrack
import app.database.entities.asDomainModel
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.Track
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import player.PlayerState

/**
 * The constructor is private, so the only way to get an instance is through the companion's
 * getInstance.
 */
class AppRepository private constructor(
    private val appDao: RadioDao,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * This flow is built once, when the repository is constructed. combine emits only after both
     * the DAO flow and searchQuery have produced a value, then again on every new value from
     * either source. distinctUntilChanged drops a result that equals the previous list.
     */
    val allRadiosSortedFlow: Flow<List<Radio>> = combine(
        appDao.getAllRadios(),
        PlayerState.getInstance().searchQuery
    ) { radioEntities, searchQuery ->
        val allRadios = radioEntities.asDomainModel()
        filterAndSortRadiosMainSafe(allRadios, searchQuery)
    }.flowOn(dispatcher).distinctUntilChanged()

    /**
     * Each call builds a new flow, and alarms are passed through as entities with no conversion or
     * sorting.
     */
    fun observeAlarms(): Flow<List<Alarm>> =
        appDao.getAlarms().flowOn(dispatcher).distinctUntilChanged()

    /**
     * Obtiene el flujo de todos los tracks.
     * @return Flow con la lista de tracks.
     */
    val allTracksFlow: Flow<List<Track>> get() {
        // This is a getter, so every read builds a new flow, and the tracks keep the DAO's order.
        return appDao.getAllTracks().map { trackEntities ->
            trackEntities.asDomainModel()
        }.flowOn(dispatcher).distinctUntilChanged()
    }

    val favoriteRadiosSortedFlow: Flow<List<Radio>> get() {
        // This is a getter, so every read builds a new combined flow.
        return combine(
            appDao.getFavoriteRadios(),
            PlayerState.getInstance().searchQuery
        ) { radios, query ->
            val domainRadios = radios.asDomainModel()
            filterAndSortRadiosMainSafe(domainRadios, query)
        }.flowOn(dispatcher).distinctUntilChanged()
    }

    /**
     * Tracks come out newest first, because sortTracksMainSafe applies TrackTimestampComparator.
     */
    val favoriteTracksSortedFlow: Flow<List<Track>> get() {
        return appDao.getFavoriteTracks().map { tracks ->
            val domainTracks = tracks.asDomainModel()
            sortTracksMainSafe(domainTracks)
        }
    }


    /**
     * Convierte y ordena las emisoras recientes de acuerdo a la consulta de búsqueda.
     */
    val recentRadiosSortedFlow: Flow<List<Radio>> get() {
        return combine(
            appDao.getRecentRadios(),
            PlayerState.getInstance().searchQuery
        ) { radios, query ->
            val domainRadios = radios.asDomainModel()
            // Recent radios are ordered by click date rather than by likes.
            return@combine filterRecentRadiosMainSafe(domainRadios, query)
        }.flowOn(dispatcher).distinctUntilChanged()
    }

    suspend fun insertRadio(radio: DatabaseRadio) {
        appDao.insertRadio(radio)
    }


    suspend fun insertTrack(track: DatabaseTrack) {
        appDao.insertTrack(track)
    }

    suspend fun updateTrack(track: DatabaseTrack) {
        appDao.updateTrack(track)
    }

    suspend fun deleteRadio(radio: DatabaseRadio) {
        appDao.deleteRadio(radio)
    }

    suspend fun insertAlarm(alarm: Alarm) {
        appDao.insertAlarm(alarm)
    }

    suspend fun updateRadio(radio: DatabaseRadio) {
        appDao.updateRadio(radio)
    }

    suspend fun insertRecentRadio(recentRadio: RecentRadio) {
        appDao.insertRecentRadio(recentRadio)
    }

    suspend fun deleteTrack(track: DatabaseTrack) {
        appDao.deleteTrack(track)
    }

    companion object {
        @Volatile
        private var INSTANCE: AppRepository? = null

        /**
         * The first null check skips the lock once the instance exists. The second check, inside
         * synchronized, stops two threads from each creating an instance. appDao is used only on
         * the first call, and later calls return the existing instance.
         */
        fun getInstance(appDao: RadioDao): AppRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppRepository(appDao).also { INSTANCE = it }
            }
        }
    }

    private class TrackTimestampComparator : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            // The arguments are swapped to give descending order, so timestamp 200 sorts before
            // 100.
            return compareValues(b.timestamp, a.timestamp)
        }
    }

    private class DateClickedComparator : Comparator<Radio> {
        override fun compare(a: Radio, b: Radio): Int {
            val dateA = try {
                b.dateClicked
            } catch (e: Exception) {
                0
            }
            val dateB = try {
                a.dateClicked
            } catch (e: Exception) {
                0
            }
            // b's date is compared before a's, so the most recently clicked radio comes first, and
            // a date read that throws counts as 0.
            return compareValues(dateA, dateB)
        }
    }

    private class LikesComparator : Comparator<Radio> {
        override fun compare(a: Radio, b: Radio): Int {
            val likesAInt = try {
                b.likes.toInt()
            } catch (e: Exception) {
                0
            }
            val likesBInt = try {
                a.likes.toInt()
            } catch (e: Exception) {
                0
            }
            // Likes are parsed with toInt and sorted in descending order. Text that fails to parse
            // counts as 0, so "12", "n/a" and "3" sort as 12, 3, n/a.
            return compareValues(likesAInt, likesBInt)
        }
    }

    private class NameTieBreakComparator(
        private val comparator: Comparator<Radio>
    ) : Comparator<Radio> {
        override fun compare(a: Radio, b: Radio): Int {
            val result = comparator.compare(a, b)
            // When the inner comparator reports a tie, names break it in ascending order, so two
            // radios with 5 likes named "Beta" and "Alfa" end up as Alfa, Beta.
            return if (result == 0) {
                compareValues(a.name, b.name)
            } else {
                result
            }
        }
    }
    private fun sortTracksByTimestamp(tracks: List<Track>): List<Track> {
        return tracks.sortedWith(TrackTimestampComparator())
    }

    // Con una consulta de más de 2 caracteres, las emisoras cuyo data la contiene van primero.
    private fun prioritizeRadiosByQuery(allRadios: List<Radio>, query: String): List<Radio> {
        // The query needs at least 3 characters and a non-space character. The match is a
        // case-sensitive contains on data. Each group is sorted on its own before the two are
        // joined, so a match with 0 likes still comes before a non-match with 100.
        return if (query.isNotBlank() && query.length > 2) {
            val matchingRadios = allRadios.filter { it.data.contains(query) }
            val nonMatchingRadios = allRadios.filter { !it.data.contains(query) }
            sortRadiosByLikesThenName(matchingRadios) + sortRadiosByLikesThenName(nonMatchingRadios)
        } else {
            sortRadiosByLikesThenName(allRadios)
        }
    }

    private suspend fun sortTracksMainSafe(tracks: List<Track>): List<Track> =
        withContext(dispatcher) { sortTracksByTimestamp(tracks) }

    private suspend fun filterAndSortRadiosMainSafe(allRadios: List<Radio>, searchQuery: String): List<Radio> =
        withContext(dispatcher) { prioritizeRadiosByQuery(allRadios, searchQuery) }

    private suspend fun filterRecentRadiosMainSafe(allRadios: List<Radio>, searchQuery: String): List<Radio> =
        withContext(dispatcher) { prioritizeRadiosByQueryWithSafeSort(allRadios, searchQuery) }

    /**
     * This splits the list the same way as prioritizeRadiosByQuery, but sorts each group by most
     * recent click.
     */
    private fun prioritizeRadiosByQueryWithSafeSort(allRadios: List<Radio>, query: String): List<Radio> {
        return if (query.isNotBlank() && query.length > 2) {
            val matchingRadios = allRadios.filter { it.data.contains(query) }
            val nonMatchingRadios = allRadios.filter { !it.data.contains(query) }
            sortRadiosByDateClicked(matchingRadios) + sortRadiosByDateClicked(nonMatchingRadios)
        } else {
            sortRadiosByDateClicked(allRadios)
        }
    }

    private fun sortRadiosByLikesThenName(radios: List<Radio>): List<Radio> {
        val likesComparator = LikesComparator()
        val tieBreakComparator = NameTieBreakComparator(likesComparator)
        // sortedWith returns a new list and leaves the caller's list unchanged.
        return radios.toMutableList().sortedWith(tieBreakComparator)
    }

    private fun sortRadiosByDateClicked(radios: List<Radio>): List<Radio> {
        val dateComparator = DateClickedComparator()
        return radios.toMutableList().sortedWith(dateComparator)
    }
}
