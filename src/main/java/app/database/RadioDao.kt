/*
 * Room DAO for all four tables. Each query returns a Flow that emits the whole table, or only its
 * favorite rows, and emits again after later writes to that table. The writes are suspend
 * functions, so callers run them from a coroutine.
 */
package app.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.database.entities.Alarm
import app.database.entities.DatabaseRadio
import app.database.entities.RecentRadio
import app.database.entities.DatabaseTrack
import kotlinx.coroutines.flow.Flow

@Dao
interface RadioDao {
    @Query("SELECT * FROM radios")
    fun getAllRadios(): Flow<List<DatabaseRadio>>

    /**
     * Room stores Boolean columns as 0 or 1, so `= 1` selects the true rows.
     */
    @Query("SELECT * FROM radios WHERE favorized = 1")
    fun getFavoriteRadios(): Flow<List<DatabaseRadio>>

    @Query("SELECT * FROM recent_radios")
    fun getRecentRadios(): Flow<List<RecentRadio>>

    @Query("SELECT * FROM tracks")
    fun getAllTracks(): Flow<List<DatabaseTrack>>

    @Query("SELECT * FROM tracks WHERE isFavorite = 1")
    fun getFavoriteTracks(): Flow<List<DatabaseTrack>>

    @Query("SELECT * FROM alarms")
    fun getAlarms(): Flow<List<Alarm>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRadio(radio: DatabaseRadio)

    /**
     * This is an insert with REPLACE, the same as insertRadio: a row with the same id is deleted
     * and the new one inserted, and a missing row is simply created.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateRadio(radio: DatabaseRadio)

    @Delete
    suspend fun deleteRadio(radio: DatabaseRadio)

    /**
     * REPLACE keeps one row per radio id, so playing a radio again overwrites its dateClicked
     * instead of adding a row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecentRadio(recentRadio: RecentRadio)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: DatabaseTrack)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateTrack(track: DatabaseTrack)

    @Delete
    suspend fun deleteTrack(track: DatabaseTrack)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlarm(alarm: Alarm)
}
