/*
 * Exposes the repository's sorted radio list as LiveData and turns a user's favorite toggle into a
 * repository write, an update of the player's current radio and a JSON list of favorite ids in
 * SharedPreferences. The preferences handle is only set by updateMissingRadioFavorites, so
 * favorite ids are mirrored only after that has run once. That same method copies favorites from
 * the backup preferences file back into the repository. It runs again after every finished
 * database update, because the updater singleton calls back into this ViewModel. Two flags
 * coordinate the restore: backupRestored here and favoritesSynced in the PlayerState singleton.
 */
package com.seldefen.puertoricoradios.radios

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.asDatabaseModel
import com.seldefen.puertoricoradios.network.RadioDatabaseUpdater
import app.database.AppRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger
import player.PlayerState

class RadiosViewModel(
    context: Context,
    private val repository: AppRepository?
) : ViewModel(), RadioDatabaseUpdater.UpdateListener {
    /**
     * Stays null until updateMissingRadioFavorites assigns the backup file, and while null
     * updateSharedPrefFavorites writes nothing.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Set while a restore is pending so repeated calls do not start another one, and cleared when
     * the restore finishes or a database update ends.
     */
    private var backupRestored = false
    var parcelableState: Parcelable? = null

    /**
     * Reads the stored id list, adds or removes this radio's id to match its new flag, and writes
     * the list back. For example, stored ["a"] with radio b now favorized becomes ["a","b"], and
     * radio a unfavorized then gives ["b"].
     */
    private suspend fun updateSharedPrefFavorites(radio: Radio): Unit = withContext(Dispatchers.IO) {
        ensureActive()
        // One read-modify-write at a time, so two quick favors do not overwrite each other's change.
        sharedPreferences?.let { prefs -> synchronized(this@RadiosViewModel) {
            // Get current context from WeakReference
            val currentContext = contextRef.get() ?: return@withContext

            // Deserialize JSON-saved favorite radios list
            val favoriteRadios: MutableList<String> = readFavoriteRadios(currentContext, prefs)

            // Handle present state
            if (radio.favorized && !favoriteRadios.contains(radio.id)) {
                favoriteRadios.add(radio.id)
            } else if (!radio.favorized && favoriteRadios.contains(radio.id)) {
                favoriteRadios.remove(radio.id)
            }
            AppLogger.log("Timber: RadiosViewModel: Favorite radios: %s", favoriteRadios)

            // Serialize and save to shared prefs
            val favoritesEditor = prefs.edit()
            // The list is stored as JSON under the same key readFavoriteRadios reads.
            favoritesEditor.putString(
                currentContext.getString(R.string.sharedpref_key_favorite_radios),
                Gson().toJson(favoriteRadios)
            )
            favoritesEditor.apply()
        } }
    }

    /**
     * A missing key reads as "[]", and any parse error yields an empty list, so the next save
     * overwrites an unreadable value.
     */
    private fun readFavoriteRadios(context: Context, prefs: SharedPreferences): MutableList<String> {
        return try {
            val gson = Gson()
            gson.fromJson(
                prefs.getString(context.getString(R.string.sharedpref_key_favorite_radios), "[]") ?: "[]",
                object : TypeToken<MutableList<String>?>() {}.type
            )
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * Held weakly so the ViewModel does not keep the context alive; each use checks for null and
     * skips its work.
     */
    private val contextRef = java.lang.ref.WeakReference(context)

    /**
     * Without a repository the list stays permanently empty.
     */
    val radiosLiveData : LiveData<List<Radio>> = repository?.allRadiosSortedFlow?.asLiveData() ?: MutableLiveData(emptyList())

    /**
     * The updater is a singleton, so this replaces any earlier listener and keeps a reference to
     * this ViewModel until onCleared.
     */
    init {
        // Update favorites after each update of the radio db
        RadioDatabaseUpdater.getInstance().listener = this
    }

    /**
     * Flips the flag on a copy, so the caller's instance keeps its old value.
     */
    private fun toggleFavorized(radio: Radio): Radio {
        return radio.copy().apply {
            favorized = !favorized
        }
    }

    /**
     * Replaces PlayerState's current radio only when the ids match, so observers of currentRadio
     * see the new flag.
     */
    private fun updateCurrentRadio(radio: Radio) {
        val state = PlayerState.getInstance()
        val currentRadioId = state.currentRadio.value?.id
        if (currentRadioId == radio.id) {
            state.currentRadio.value = radio
        }
    }

    /**
     * For each id in the backup file, marks the matching radio as favorite if it is not already
     * one. For example, backup ["x","y"] with x unfavorized and y favorized writes only x. If the
     * LiveData has no value yet, nothing is written.
     */
    fun updateMissingRadioFavorites() {
        if (PlayerState.getInstance().favoritesSynced || backupRestored) {
            return
        }
        contextRef.get()?.let { ctx ->
            ctx.getSharedPreferences(ctx.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)?.let {
                sharedPreferences = it
                backupRestored = true
                viewModelScope.launch {
                    withContext(Dispatchers.IO) {
                        val favoriteRadios: MutableList<String> = readFavoriteRadios(ctx, it)
                        val radios: List<Radio> = radiosLiveData.value ?: return@withContext
                        AppLogger.log("Timber: RadiosViewModel: Favorite radios: %s", favoriteRadios)
                        // Check whether we favor the radios that are in the backupped favorites file
                        favoriteRadios.forEach { favorizedRadioId ->
                            val backedUpRadio = radios.firstOrNull {
                                it.id == favorizedRadioId && !it.favorized
                            }
                            if (backedUpRadio != null) {
                                ensureActive()
                                try {
                                    repository?.insertRadio(backedUpRadio.asDatabaseModel(true))
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // Marked synced only after every listed id has been checked.
                        PlayerState.getInstance().favoritesSynced = true
                        backupRestored = false
                    }
                }
            }
        }
    }

    /**
     * Called after each database update; both flags are reset so the restore runs again against
     * the new data.
     */
    override fun onUpdateFinished() {
        backupRestored = false
        PlayerState.getInstance().favoritesSynced = false
        updateMissingRadioFavorites()
    }

    /**
     * Toggles the flag, then saves to the repository on the IO dispatcher before mirroring the id
     * list. Exceptions from either step are caught, and a failing insert skips the preferences
     * write.
     */
    fun favor(radio: Radio?) {
        if (radio == null) {
            return
        }
        AppLogger.log("Timber: RadiosViewModel: favoring radio: %s", radio.name)
        val finalRadio = toggleFavorized(radio)
        updateCurrentRadio(finalRadio)
        contextRef.get()?.let { ctx ->
            FirebaseAnalytics.getInstance(ctx).logEvent("favored_radio", null)
        }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository?.insertRadio(finalRadio.asDatabaseModel(finalRadio.favorized))
                }
                try {
                    updateSharedPrefFavorites(finalRadio)
                } catch (_: Exception) {
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Clears the listener only if it is still this instance, so a newer ViewModel's registration
     * is kept.
     */
    override fun onCleared() {
        if (RadioDatabaseUpdater.getInstance().listener === this) RadioDatabaseUpdater.getInstance().listener = null
    }
}
