package app.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.database.entities.Alarm
import app.database.entities.Radio2
import app.database.entities.RecentRadio
import app.database.entities.Track2
import kotlinx.coroutines.flow.Flow

@Dao
interface RadioDao {
    @Query("SELECT * FROM radios")
    fun getAllRadios(): Flow<List<Radio2>>

    @Query("SELECT * FROM radios WHERE favorized = 1")
    fun getFavoriteRadios(): Flow<List<Radio2>>

    @Query("SELECT * FROM recent_radios")
    fun getRecentRadios(): Flow<List<RecentRadio>>

    @Query("SELECT * FROM tracks")
    fun getAllTracks(): Flow<List<Track2>>

    @Query("SELECT * FROM tracks WHERE isFavorite = 1")
    fun getFavoriteTracks(): Flow<List<Track2>>

    @Query("SELECT * FROM alarms")
    fun getRadioCategories(): Flow<List<Alarm>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRadio(radio: Radio2)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateRadio(radio: Radio2)

    @Delete
    suspend fun deleteRadio(radio: Radio2)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecentRadio(recentRadio: RecentRadio)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: Track2)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateTrack(track: Track2)

    @Delete
    suspend fun deleteTrack(track: Track2)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRadioCategory(category: Alarm)
}
