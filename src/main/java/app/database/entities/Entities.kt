/*
 * Room rows for radios, recent radios, tracks and alarms, each keyed by a String id, plus mappers
 * that turn rows into domain Radio and Track objects.
 */
package app.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.Track

@Entity(tableName = "radios")
data class DatabaseRadio(
    @PrimaryKey val id: String,
    val name: String,
    val slogan: String,
    val audioUrl: String,
    val likes: String,
    val data: String,
    val favorized: Boolean
)

/** A played radio; one row per radio, dateClicked is the last time it was played. */
@Entity(tableName = "recent_radios")
data class RecentRadio(
    @PrimaryKey val id: String,
    val name: String,
    val slogan: String,
    val audioUrl: String,
    val likes: String,
    val data: String,
    val favorized: Boolean,
    val dateClicked: Long
)

@Entity(tableName = "tracks")
data class DatabaseTrack(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val date: String,
    val cover: String,
    val isFavorite: Boolean,
    val timestamp: String,
    val metaCollected: Boolean
)

/**
 * ringtoneUri is the only nullable column; the alarm row binding reads it as optional text.
 */
@Entity(tableName = "alarms")
data class Alarm(
    @PrimaryKey val id: String,
    val radioId: String,
    val alarmName: String,
    val hour: Int,
    val minute: Int,
    val daysOfWeek: String,
    val ringtoneUri: String?
)

/**
 * The arguments are positional, so their order must match Radio's constructor parameters.
 */
fun DatabaseRadio.asDomainModel(): Radio = Radio(id, name, slogan, audioUrl, likes, data, favorized)

@JvmName("radiosAsDomainModel")
fun List<DatabaseRadio>.asDomainModel(): List<Radio> = map { it.asDomainModel() }

/**
 * Recent rows are the only ones that pass dateClicked on to Radio, by named argument.
 */
@JvmName("recentRadiosAsDomainModel")
fun List<RecentRadio>.asDomainModel(): List<Radio> =
    map { Radio(it.id, it.name, it.slogan, it.audioUrl, it.likes, it.data, it.favorized, dateClicked = it.dateClicked) }

fun DatabaseTrack.asDomainModel(): Track =
    Track(id, title, artist, album, date, cover, isFavorite, timestamp, metaCollected)

@JvmName("tracksAsDomainModel")
fun List<DatabaseTrack>.asDomainModel(): List<Track> = map { it.asDomainModel() }
