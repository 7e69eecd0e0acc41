/*
 * Turns artist and title pairs from a stream into stored tracks. Each new pair is inserted into
 * the repository, set as the PlayerState current track, and passed to a TrackMetadataCollector.
 * The collector's callbacks on this listener rewrite the stored row with album, date, cover and
 * cleaned names. Favoring flips a copy's flag and writes it to the database and to a JSON map in
 * shared preferences. updateMissingTrackFavorites reinserts favorites from that map that are
 * missing from the history, and is skipped once PlayerState reports it has been restored.
 */
package com.seldefen.puertoricoradios.track

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.ITunesTrack
import com.seldefen.puertoricoradios.domain.Track
import com.seldefen.puertoricoradios.domain.asDatabaseModel
import com.seldefen.puertoricoradios.domain.emptyITunesTrack
import com.seldefen.puertoricoradios.domain.emptyTrack
import com.seldefen.puertoricoradios.network.TrackMetadataCollector
import core.TextSanitizer
import app.database.AppRepository
import logging.AppLogger
import app.database.entities.DatabaseTrack
import app.database.entities.asDomainModel
import player.PlayerState
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both arguments may be null. With no repository, the two lists are empty MutableLiveData and
 * every database write is skipped through the safe calls.
 */
class TrackViewModel(context: Context?, private val repository: AppRepository?) :
    ViewModel(), TrackMetadataCollector.MetadataListener {
    /**
     * The context is held weakly. Every use checks get() and drops the work when the context is
     * gone.
     */
    private val contextRef: WeakReference<Context?> = WeakReference<Context?>(context)
    private val metadataCollector = TrackMetadataCollector()

    /**
     * Built with asLiveData, so its value is filled only while something observes it.
     */
    val trackHistory = repository?.allTracksFlow?.asLiveData() ?: MutableLiveData()
    val favoriteTracks = repository?.favoriteTracksSortedFlow?.asLiveData() ?: MutableLiveData()
    /**
     * Null when no context was given. updateMissingTrackFavorites can assign it later.
     */
    private var preferences: SharedPreferences? =
        context?.getSharedPreferences(context.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)

    /**
     * Reads the favorites map, keyed by track id, from a JSON string. A missing key parses "{}"
     * into an empty map, and any parse exception also yields an empty map.
     */
    private fun loadFavoriteTracks(
        context: Context,
        preferences: SharedPreferences
    ): HashMap<String, Track> {
        return try {
            val gson = Gson()
            gson.fromJson(
                preferences.getString(
                    context.getString(R.string.sharedpref_key_favorite_tracks),
                    "{}"
                ) ?: "{}",
                FavoriteTracksTypeToken().type
            )
        } catch (e: Exception) {
            hashMapOf()
        }
    }

    /**
     * New rows are always stored as not favorite.
     */
    private suspend fun insertNewTrack(track: Track) {
        withContext(Dispatchers.IO) {
            repository?.insertTrack(track.asDatabaseModel(false))
        }
    }

    /**
     * Subclassing TypeToken keeps the generic HashMap<String, Track> type available for Gson at
     * runtime.
     */
    private class FavoriteTracksTypeToken : TypeToken<HashMap<String, Track>>()
    /**
     * A null track gives null. Otherwise the flag is flipped on the result of copy(), not on the
     * argument.
     */
    private fun toggleFavorite(track: Track?): Track? {
        val updatedTrack = track?.copy()
        // Change the favorite status accordingly
        updatedTrack?.isFavorite = !updatedTrack?.isFavorite!!
        return updatedTrack
    }

    private suspend fun updateTrack(track: DatabaseTrack) {
        withContext(Dispatchers.IO) { repository?.updateTrack(track) }
    }

    /**
     * The player's track is replaced only when the ids match, so favoring an older history entry
     * leaves the current track alone.
     */
    private fun updateCurrentTrackFavorite(favoredTrack: Track) {
        val currentTrack = PlayerState.getInstance().currentTrack.value
        if (currentTrack?.id == favoredTrack.id) {
            PlayerState.getInstance().currentTrack.value = favoredTrack
        }
    }

    /**
     * Runs on the IO dispatcher. ensureActive stops before disk work if the scope was cancelled.
     */
    private suspend fun updateSharedPrefTrackFavorites(favoredTrack: Track) {
        withContext(Dispatchers.IO) {
            ensureActive()
            // One read-modify-write at a time, so two quick favors do not overwrite each other's change.
            if(preferences !=null) synchronized(this@TrackViewModel) {
                // Without a live context the preference key cannot be resolved, so the whole
                // update is skipped.
                val context = contextRef.get() ?: return@withContext
                val favoriteTracks = loadFavoriteTracks(context, preferences!!)
                // An id already in the map is not overwritten, so the stored entry keeps the
                // snapshot taken when it was first favored.
                if (favoredTrack.isFavorite) {
                    // Add the new track if it's not already in the hashmap
                    if (!favoriteTracks.containsKey(favoredTrack.id)) {
                        favoriteTracks[favoredTrack.id] = favoredTrack
                    }
                } else {
                    // Remove the track if it exists in the hashmap
                    if (favoriteTracks.containsKey(favoredTrack.id)) {
                        favoriteTracks.remove(favoredTrack.id)
                    }
                }
                AppLogger.log("Timber: TrackViewModel: Favorite tracks: %s", favoriteTracks)
                val editor = preferences!!.edit()
                editor.putString(
                    context.getString(R.string.sharedpref_key_favorite_tracks),
                    Gson().toJson(favoriteTracks)
                )
                // apply() commits to memory at once and writes to disk in the background.
                editor.apply()
            }
        }
    }

    /**
     * Merges lookup results into a row for the given track, keeping its id and timestamp.
     */
    private fun toDatabaseTrack(iTunesTrack: ITunesTrack, track: Track): DatabaseTrack {
        val formatInput = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val formatOutput =
            DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
        var releaseDate = ""
        // A date is used only when longer than 10 characters, and only its first 10 are parsed.
        // For example, "2019-05-03T07:00:00Z" becomes "2019-05-03" and then a long locale date
        // such as "May 3, 2019". A bare 10-character date leaves the field empty.
        if ((iTunesTrack.releaseDate?.length ?: 0) > 10) {
            val date = formatInput.parse(iTunesTrack.releaseDate?.substring(0, 10))
            if (date != null) {
                releaseDate = formatOutput.format(date)
            }
        }
        var artist = track.artist
        var title = track.title
        // Lookup names replace the stream's names only when longer than 2 characters, so an artist
        // of "U2" keeps the stream's spelling.
        if ((iTunesTrack.artistName?.length ?: 0) > 2) {
            artist = TextSanitizer.getInstance().sanitize(iTunesTrack.artistName!!)
        }
        if ((iTunesTrack.trackName?.length ?: 0) > 2) {
            title = TextSanitizer.getInstance().sanitize(iTunesTrack.trackName!!)
        }
        // metaCollected is set to true whether or not anything was found.
        return DatabaseTrack(
            id = track.id,
            title = title,
            artist = artist,
            album = iTunesTrack.collectionName ?: "",
            date = releaseDate,
            cover = iTunesTrack.artworkUrl100 ?: "",
            // A favorite set while the lookup ran is kept: the player's copy of the track has it.
            isFavorite = PlayerState.getInstance().currentTrack.value?.takeIf { it.id == track.id }?.isFavorite ?: track.isFavorite,
            timestamp = track.timestamp,
            metaCollected = true
        )
    }

    /**
     * Index 0 is the artist and index 1 the title. Pairs that are short, blank, or equal after
     * trimming to the current track are ignored. For example, ["A ", "B"] against a current A/B is
     * dropped. Assigning currentTrack.value means this must run on the main thread.
     */
    fun onNewTrackFound(trackInfo: List<String>?) {

        if (trackInfo != null && trackInfo.size > 1
            && trackInfo[0].isNotEmpty() && trackInfo[1].isNotEmpty()
            && (trackInfo[0].trim() != PlayerState.getInstance().currentTrack.value?.artist
                    || trackInfo[1].trim() != PlayerState.getInstance().currentTrack.value?.title)
        ) {
            contextRef.get()?.let { context ->
                FirebaseAnalytics.getInstance(context).logEvent("song_title_present", null)
            }

            // Each new track gets a random UUID as id and the current time in milliseconds, as
            // text, as its timestamp.
            val track = Track(
                UUID.randomUUID().toString(),
                trackInfo[1].trim(),
                trackInfo[0].trim(),
                "", "", "", false, System.currentTimeMillis().toString(), false
            )
            // The insert runs in the background, while the current track is set right away without
            // waiting for it.
            viewModelScope.launch {
                insertNewTrack(track)
            }
            PlayerState.getInstance().currentTrack.value = track
            AppLogger.log("Timber: audioplayerservice: extractTrackInfo: artist: ")
            AppLogger.log(PlayerState.getInstance().currentTrack.value?.artist)
            AppLogger.log("Timber: audioplayerservice: extractTrackInfo: title:")
            AppLogger.log(PlayerState.getInstance().currentTrack.value?.title)
            // The metadata lookup starts only after the row insert has been launched, so the later
            // update targets the same id.
            gatherMetaData(track)
        }
    }

    private fun gatherMetaData(track: Track) {
        AppLogger.log("Timber: TrackViewModel: gathering metadata")
        // Tracks built in onNewTrackFound are never collected yet, so the lookup always starts for
        // them. This view model receives the result callbacks.
        if (!track.metaCollected) {
            viewModelScope.launch {
                metadataCollector.getTrackMetadata(viewModelScope, this@TrackViewModel, track)
            } //coroutine for listener
        }
    }

    /**
     * Does nothing once PlayerState reports restored. That flag is set only after the reinsertion
     * loop finishes.
     */
    fun updateMissingTrackFavorites() {
        if (PlayerState.getInstance().isRestored) {
            return
        }
        //load Favorite Tracks from Shared preferences
        val context = contextRef.get() ?: return
        val sharedPreferences =
            context.getSharedPreferences(
                context.getString(R.string.sharedpref_filename_backupped),
                Context.MODE_PRIVATE
            ) ?: return
        // Keeps these preferences for later favorite updates, for the case where none were
        // obtained at construction.
        preferences = sharedPreferences
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                var favoriteTracks = loadFavoriteTracks(context, sharedPreferences)
                AppLogger.log(
                    "Timber: TrackViewModel: Favorite tracks: %s",
                    favoriteTracks
                )
                // If the history has not been observed yet, this is null. Then no id matches, and
                // every stored favorite is reinserted.
                val dbTracks = trackHistory.value
                //if there are tracks not contained in the database --> reinsert them
                for ((key, value) in favoriteTracks) {
                    val currentTrack = dbTracks?.find { it.id == key }
                    if (currentTrack == null) {
                        AppLogger.log(
                            "Timber: TrackViewModel: favoring extra track: %s",
                            value.artist + " - " + value.title
                        )
                        ensureActive()
                        // Reinserted rows are stored as favorites.
                        repository?.insertTrack(value.asDatabaseModel(true))
                    }
                }
                PlayerState.getInstance().isRestored = true
            }
        }
    }

    //implementation metadataListener
    override fun onNoMetadata(track: Track) {
        // The stored row keeps the stream's artist and title and gets an empty album and cover,
        // but is still marked as collected.
        AppLogger.log("Timber: TrackViewModel: no metadata found")
        val updatedTrack = toDatabaseTrack(emptyITunesTrack(), track)
        viewModelScope.launch {
            updateTrack(updatedTrack)
        }
    }

    /**
     * The database update and the current-track replacement run as separate coroutines.
     */
    override fun onMetadataFound(iTunesTrack: ITunesTrack, originalTrack: Track) {
        AppLogger.log("Timber: TrackViewModel: found metadata")
        val track = toDatabaseTrack(iTunesTrack, originalTrack)
        viewModelScope.launch {
            updateTrack(track)
        }
        contextRef.get()?.let { context ->
            FirebaseAnalytics.getInstance(context).logEvent("song_iTunes_metadata_found", null)
        }
        //update current, on the main thread, unless another song has started since the lookup
        viewModelScope.launch {
            // The check is needed because another song may have become current while the lookup
            // ran. Overwriting it here would show the wrong metadata.
            if (PlayerState.getInstance().currentTrack.value?.id == originalTrack.id)
                PlayerState.getInstance().currentTrack.value = track.asDomainModel()
        }
    }

    //remove listeners
    override fun onCleared() {
        // Detaches this listener from the collector when the view model is destroyed.
        AppLogger.log("Timber: TrackViewModel: clearing listeners")
        metadataCollector.clearListener()
    }

    fun clearCurrentTrack() {
        AppLogger.log("Timber: TrackViewModel: clearing current track")
        // postValue allows this to be called from any thread. The value is applied later on the
        // main thread.
        PlayerState.getInstance().currentTrack.postValue(emptyTrack())
    }

    /**
     * A null track does nothing. Otherwise the player is updated at once, then the database and
     * the preferences map in order within one coroutine.
     */
    fun favor(track: Track?) {
        AppLogger.log("Timber: TrackViewModel: favoring track")
        val favoredTrack: Track? = toggleFavorite(track)
        if (favoredTrack != null) {
            updateCurrentTrackFavorite(favoredTrack)
            AppLogger.log(
                "Timber: favoring track: %s - %s",
                favoredTrack.artist,
                favoredTrack.title
            )
            viewModelScope.launch {
                updateTrack(favoredTrack.asDatabaseModel(favoredTrack.isFavorite))
                updateSharedPrefTrackFavorites(favoredTrack)
            }
        }
    }


}
