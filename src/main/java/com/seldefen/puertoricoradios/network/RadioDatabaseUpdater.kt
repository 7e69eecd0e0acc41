package com.seldefen.puertoricoradios.network

import android.content.SharedPreferences
import app.database.AppRepository
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import com.google.gson.Gson
import dto.RadioDto
import dto.asDatabaseModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import logging.AppLogger
import player.PlayerState

/**
 * Replaces the stored radios with the station list kept in Storage when Remote Config names a
 * newer radio version than the one saved under the given preference key.
 */
class RadioDatabaseUpdater private constructor() {

    interface UpdateListener {
        fun onUpdateFinished()
    }

    var listener: UpdateListener? = null

    suspend fun run(repository: AppRepository, scope: CoroutineScope, preferences: SharedPreferences, prefsKey: String) {
        val newVersion = RemoteConfig.getInstance().radioVersion
        val storedVersion = preferences.getString(prefsKey, "1") ?: "1"
        if ((newVersion.toIntOrNull() ?: 0) <= (storedVersion.toIntOrNull() ?: 1)) return
        AppLogger.log("Timber: radio db updater: updating radios from %s to %s", storedVersion, newVersion)
        PlayerState.getInstance().loading = true
        try {
            val bytes = withContext(Dispatchers.IO) {
                Tasks.await(Firebase.storage.reference.child(STATION_LIST).getBytes(MAX_LIST_BYTES))
            }
            val gson = Gson()
            // Stations stored again keep their favorite mark; the backup is applied after that.
            val favorites = repository.favoriteRadiosSortedFlow.first().map { it.id }.toSet()
            String(bytes, Charsets.UTF_8).lineSequence().filter { it.isNotBlank() }.forEach { line ->
                scope.ensureActive()
                val radio = gson.fromJson(line, RadioDto::class.java).asDatabaseModel()
                repository.updateRadio(radio.copy(favorized = radio.id in favorites))
            }
            preferences.edit().putString(prefsKey, newVersion).apply()
        } catch (e: Exception) {
            AppLogger.logError(e)
            return
        } finally {
            PlayerState.getInstance().loading = false
        }
        withContext(Dispatchers.Main) { listener?.onUpdateFinished() }
    }

    companion object {
        private const val STATION_LIST = "radiostations.txt"
        private const val MAX_LIST_BYTES = 4L * 1024 * 1024
        private val instance = RadioDatabaseUpdater()

        fun getInstance(): RadioDatabaseUpdater = instance
    }
}
