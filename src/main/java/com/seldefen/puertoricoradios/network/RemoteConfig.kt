/*
 * Keeps one shared set of remote config values as strings. It first loads them from a JSON map in
 * SharedPreferences and then refreshes them from Firebase Remote Config. initialize must run
 * first: it stores the scope, repository, prefs and key, loads the cached map, and sets a one-hour
 * minimum fetch interval. fetchAndUpdateRemoteConfig then fetches and activates. On success it
 * rewrites the fields and the cached JSON if any compared value changed, then hands the
 * repository, scope, prefs and key to RadioDatabaseUpdater. Two values are exposed as LiveData so
 * observers see banner and interstitial changes.
 */
package com.seldefen.puertoricoradios.network

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.database.AppRepository
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger

class RemoteConfig {

    /**
     * All four are null until initialize runs, and each method that uses them does nothing while
     * they are null.
     */
    private var scope: CoroutineScope? = null
    private var database: AppRepository? = null
    private var prefs: SharedPreferences? = null
    private var prefsKey: String? = null
    /**
     * These defaults stay in effect until the cached map or a fetch replaces them. A key missing
     * from the cached map resets its field to this same default.
     */
    var radioVersion: String = "0"
        private set
    private var podcastVersion: String? = null
    var bannerType: String = "SMART"
        private set
    var showAdOpen: String = "1"
        private set
    private var appOpenAdOptimization: String = "1"
    /**
     * Written only with postValue from IO threads, so the new value reaches value and observers
     * later, on the main thread.
     */
    private val _bannerAdOptimizationData: MutableLiveData<String> = MutableLiveData("1")
    val bannerAdOptimizationData: LiveData<String> = _bannerAdOptimizationData

    private val _interstitialAdOptimizationData: MutableLiveData<String> = MutableLiveData("1")
    val interstitialAdOptimizationData: LiveData<String> = _interstitialAdOptimizationData

    var nativeAdOptimization: String = "1"
        private set

    var appOpenChance: String = "3"
        private set

    var interstitialChance: String = "3"
        private set

    /**
     * True only when all nine compared values equal the active Firebase values. podcastVersion is
     * not compared, so a change in it alone does not trigger a rewrite.
     */
    private fun matchesRemoteConfig(): Boolean {
        return radioVersion == Firebase.remoteConfig.getString("radioVersion") &&
                bannerType == Firebase.remoteConfig.getString("bannerType") &&
                showAdOpen == Firebase.remoteConfig.getString("showAdOpen") &&
                appOpenAdOptimization == Firebase.remoteConfig.getString("appOpenAdOptimization") &&
                bannerAdOptimizationData.value == Firebase.remoteConfig.getString("bannerAdOptimization") &&
                interstitialAdOptimizationData.value == Firebase.remoteConfig.getString("interstitialAdOptimization") &&
                nativeAdOptimization == Firebase.remoteConfig.getString("nativeAdOptimization") &&
                appOpenChance == Firebase.remoteConfig.getString("appOpenChance") &&
                interstitialChance == Firebase.remoteConfig.getString("interstitialChance")
    }

    /**
     * The key passed here goes only to the database updater; the prefs write uses the key stored
     * by initialize. Nothing happens unless database, prefs and this key are non-null.
     */
    fun fetchAndUpdateRemoteConfig(prefsKey: String?) {
        val repository = database?: return
        prefs?.let{
            prefsKey?.let { key ->
                Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        AppLogger.log("Timber: MainVM: fetching remote config")
                        // The prefs update finishes before the database updater starts, so the
                        // fields and the cached JSON are already updated when it runs.
                        scope?.launch {
                            updateSharedPrefWithRemoteConfig()
                            tryToUpdateDatabase(repository, it, key)
                        }
                    }
                }
            }
        }
    }

    /**
     * withContext suspends until the updater's run returns. The scope passed on is the stored
     * outer scope, not the IO context.
     */
    private suspend fun tryToUpdateDatabase(
        repository: AppRepository,
        preferences: SharedPreferences,
        prefsKey: String
    ) {
        scope?.apply {
            withContext(Dispatchers.IO) {
                ensureActive() // everything is cancelled if the scope is cancelled.
                AppLogger.log("Timber: mainVM checking DB radio version")
                RadioDatabaseUpdater.getInstance().run(
                    repository,
                    this@apply ,
                    preferences,
                    prefsKey
                )
            }
        }
    }

    /**
     * Runs in a launched coroutine, so initialize returns before these fields are loaded. A
     * missing prefs entry reads as "{}", which gives an empty map and resets every field to its
     * default.
     */
    private fun updateRemoteConfigWithValuesFromSharedPref(prefsKey: String?) {
        prefs?.let{ prefs  ->
            scope?.launch {
                withContext(Dispatchers.IO) {
                    val sharedPrefsRemoteConfigMapString = prefs.getString(prefsKey, "{}")

                    val remoteConfigMap: HashMap<String, String> =
                        Gson().fromJson(sharedPrefsRemoteConfigMapString ?: "{}", object : TypeToken<HashMap<String, String>>() {}.type)

                    // For example, with a stored map {"radioVersion":"5"}, radioVersion becomes
                    // "5". bannerType is absent from the map, so it compares unequal to null and
                    // becomes "SMART".
                    if (radioVersion != remoteConfigMap["radioVersion"]) {
                        radioVersion = remoteConfigMap["radioVersion"] ?: "0"
                    }
                    if (bannerType != remoteConfigMap["bannerType"]) {
                        bannerType = remoteConfigMap["bannerType"] ?: "SMART"
                    }

                    if (showAdOpen != remoteConfigMap["showAdOpen"]) {
                        showAdOpen = remoteConfigMap["showAdOpen"] ?: "1"
                    }
                    if (appOpenAdOptimization != remoteConfigMap["appOpenAdOptimization"]) {
                        appOpenAdOptimization = remoteConfigMap["appOpenAdOptimization"] ?: "1"
                    }

                    // value may still hold an earlier posted value here, because postValue applies
                    // later.
                    if (bannerAdOptimizationData.value != remoteConfigMap["bannerAdOptimization"]) {
                        _bannerAdOptimizationData.postValue(remoteConfigMap["bannerAdOptimization"] ?: "1")
                    }

                    if (interstitialAdOptimizationData.value != remoteConfigMap["interstitialAdOptimization"]) {
                        _interstitialAdOptimizationData.postValue(remoteConfigMap["interstitialAdOptimization"] ?: "1")
                    }

                    if (nativeAdOptimization != remoteConfigMap["nativeAdOptimization"]) {
                        nativeAdOptimization = remoteConfigMap["nativeAdOptimization"] ?: "1"
                    }

                    if (appOpenChance != remoteConfigMap["appOpenChance"]) {
                        appOpenChance = remoteConfigMap["appOpenChance"] ?: "3"
                    }
                    if (interstitialChance != remoteConfigMap["interstitialChance"]) {
                        interstitialChance = remoteConfigMap["interstitialChance"] ?: "3"
                    }
                }
            }
        }
    }

    /**
     * Updating shared preference with remote config.
     */
    private suspend fun updateSharedPrefWithRemoteConfig() {

        prefs?.let { prefs  ->
            prefsKey?.let{
                // Skips both the field writes and the prefs write when none of the compared values
                // differ.
                if (!matchesRemoteConfig()) {
                    withContext(Dispatchers.IO) {
                        val remoteConfigMap = HashMap<String, String>()

                        // Each value is read from Firebase and stored both in its field and in the
                        // map that is serialized below.
                        radioVersion = Firebase.remoteConfig.getString("radioVersion")
                        remoteConfigMap["radioVersion"] = Firebase.remoteConfig.getString("radioVersion")

                        podcastVersion = Firebase.remoteConfig.getString("podcastVersion")
                        remoteConfigMap["podcastVersion"] = Firebase.remoteConfig.getString("podcastVersion")

                        bannerType = Firebase.remoteConfig.getString("bannerType")
                        remoteConfigMap["bannerType"] = Firebase.remoteConfig.getString("bannerType")

                        showAdOpen = Firebase.remoteConfig.getString("showAdOpen")
                        remoteConfigMap["showAdOpen"] = Firebase.remoteConfig.getString("showAdOpen")

                        appOpenAdOptimization = Firebase.remoteConfig.getString("appOpenAdOptimization")
                        remoteConfigMap["appOpenAdOptimization"] = Firebase.remoteConfig.getString("appOpenAdOptimization")

                        _bannerAdOptimizationData.postValue(Firebase.remoteConfig.getString("bannerAdOptimization"))
                        remoteConfigMap["bannerAdOptimization"] = Firebase.remoteConfig.getString("bannerAdOptimization")

                        _interstitialAdOptimizationData.postValue(Firebase.remoteConfig.getString("interstitialAdOptimization"))
                        remoteConfigMap["interstitialAdOptimization"] = Firebase.remoteConfig.getString("interstitialAdOptimization")

                        nativeAdOptimization = Firebase.remoteConfig.getString("nativeAdOptimization")
                        remoteConfigMap["nativeAdOptimization"] = Firebase.remoteConfig.getString("nativeAdOptimization")

                        appOpenChance = Firebase.remoteConfig.getString("appOpenChance")
                        remoteConfigMap["appOpenChance"] = Firebase.remoteConfig.getString("appOpenChance")

                        interstitialChance = Firebase.remoteConfig.getString("interstitialChance")
                        remoteConfigMap["interstitialChance"] = Firebase.remoteConfig.getString("interstitialChance")

                        val editor = prefs.edit()
                        // The whole map is stored as one JSON string under the key, and apply
                        // writes it to disk asynchronously. Later initialize calls read it back
                        // through updateRemoteConfigWithValuesFromSharedPref.
                        editor.putString(it, Gson().toJson(remoteConfigMap))
                        editor.apply()
                    }
                }
            }
        }
    }

    /**
     * Calling it again replaces the stored scope, repository, prefs and key, and reloads the
     * cached values.
     */
    fun initialize(scope: CoroutineScope, database: AppRepository?, prefs: SharedPreferences?, prefsKey: String?){
        this.scope = scope
        this.database = database
        this.prefs = prefs
        this.prefsKey = prefsKey
        // firebase remote config
        AppLogger.log("Timber: remoteconfig: initializing")
        updateRemoteConfigWithValuesFromSharedPref(prefsKey)
        val remoteConfigSettings = remoteConfigSettings {
            // Fetches within 3600 seconds of the last successful fetch use Firebase's cached
            // values instead of the network.
            this.setMinimumFetchIntervalInSeconds(3600)
        }
        Firebase.remoteConfig.setConfigSettingsAsync(remoteConfigSettings)

        AppLogger.log("Timber: remoteconfig: initializing DONE")
    }

    companion object {
        @Volatile
        private var instance: RemoteConfig? = null

        /**
         * Double-checked locking: the volatile read avoids locking once the instance is set, and
         * the second check inside synchronized stops two threads from each creating an instance.
         */
        fun getInstance(): RemoteConfig = instance ?: synchronized(this) {
            instance ?: RemoteConfig().also { instance = it }
        }
    }
}
