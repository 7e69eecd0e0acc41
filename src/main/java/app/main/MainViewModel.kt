/*
 * Drives app startup work. Construction launches a coroutine that, if the context is still
 * reachable, sets up Firebase, shared preferences, the ad manager's scope and the personalized-ads
 * flag, then initializes remote config and fetches it only when PlayerState has it enabled. The
 * context is held weakly, and each use tolerates its loss by returning early, skipping work or
 * passing null. Preferences stay null until initializeComponents runs, so the launch counter and
 * the ads flag do nothing or fall back to defaults before then. The Room database is filled from a
 * bundled asset of one JSON radio per line only when initializeRoomDbForFirstUse is called.
 */
package app.main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import advertising.AdManager
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.database.AppRepository
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.network.RemoteConfig
import dto.RadioDto
import dto.asDatabaseModel
import logging.AppLogger
import player.PlayerState
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The repository may be null; then every updateRadio call is skipped and remote config gets a null
 * database.
 */
class MainViewModel
    (
    applicationContext: Context,
    private val repository: AppRepository?
    ) : ViewModel() {
    private var preferences: SharedPreferences?=null
    private val contextRef = WeakReference(applicationContext)
    // -1 means not read yet; incrementLaunchCounter posts the stored value before incrementing it,
    // so observers see 0 on the first launch.
    val launchCounter = MutableLiveData<Int>(-1)

    init {
        AppLogger.log("Timber: mainVM initializing main view model")
        // The order matters: initializeComponents assigns preferences, which
        // RemoteConfig.initialize then receives.
        viewModelScope.launch {
            contextRef.get()?.let {
                initializeComponents()
                setupAndFetchRemoteConfig()
            }
        }
    }

    private suspend fun getInputStream(): InputStream? = withContext(Dispatchers.IO){
        contextRef.get()?.assets?.open("radiostations.txt")
    }

    // Runs on the main thread before the activity reads the launch counter, so preferences and the
    // ad manager's scope are set before their first use.
    fun initializeComponents(){
        // Returning here leaves preferences null for the rest of this ViewModel's life.
        val context = contextRef.get() ?: return
            FirebaseApp.initializeApp(context)
            preferences = context.getSharedPreferences(context.getString(R.string.sharedpref_filename),Context.MODE_PRIVATE)
            //init manager scope
            AdManager.getInstance().setScope(viewModelScope)
            // Must follow the preferences assignment, otherwise the ads flag falls back to its
            // default of true.
            readPersonalizedAdsValueFromSharedPref()
    }

    private fun readLines(stream: InputStream): Flow<String> {
        // The sequence reads lazily, one line per emission; flowOn moves that reading to IO, and
        // the caller closes the stream.
        return InputStreamReader(stream, Charsets.UTF_8).buffered().lineSequence().asFlow().flowOn(Dispatchers.IO)
    }

    private suspend fun saveAssetRadiosToDB(): Unit = withContext(Dispatchers.IO) {
        AppLogger.log("Timber: MainVM: fetching radiostations from assets")
        val stream = getInputStream()
        // use closes the stream only after collect has consumed every line; a null stream means
        // nothing is seeded.
        stream?.use {
            readLines(it).collect{ line ->
                saveToRepo(line)
            }
        }
    }

    private suspend fun saveToRepo(json: String) = withContext(Dispatchers.IO){
        // Each line is parsed on its own, so a malformed line is dropped without stopping the
        // lines after it.
        try {
            val gson = Gson()
            val radioDto = gson.fromJson(json, RadioDto::class.java)
            repository?.updateRadio(radioDto.asDatabaseModel())
        } catch (e: Exception) {
            // lines that cannot be parsed or stored are skipped
        }
    }

    private suspend fun setupAndFetchRemoteConfig() = withContext(Dispatchers.Main){
        RemoteConfig.getInstance().initialize(
            scope = viewModelScope,
            database = repository,
            prefs = preferences,
            prefsKey = contextRef.get()?.getString(R.string.sharedpref_key_remoteconfig)
        )

        // Only an exact true triggers the fetch; a flag that is still null or false skips it.
        if(PlayerState.getInstance().getRemoteConfigEnabled().value == true) RemoteConfig.getInstance().fetchAndUpdateRemoteConfig(
            prefsKey = contextRef.get()?.getString(R.string.sharedpref_key_radio_version)
        )
    }

    private fun cancelNotifications() {
        AppLogger.log("Timber: mainVM cancelling notifications from main view model")
        contextRef.get()?.let{
            // Obtains the notification manager from the weakly held context, which must still
            // exist.
            val notificationManager = ContextCompat.getSystemService(it, NotificationManager::class.java) as NotificationManager
            notificationManager.cancelAll()
        }
    }

    fun createChannel(notificationManager: NotificationManager, channelId: String, channelName: String) {
        viewModelScope.launch {
            withContext(Dispatchers.Main){
                AppLogger.log("Timber: MainVM: creating channel")
                // Notification channels exist from API 26; on older devices nothing is created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        // A null sound and null attributes make this channel's notifications
                        // silent.
                        setSound(
                            null,
                            null
                        )
                        description = "Showing currently playing audio information"
                    }
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }
    }


    fun incrementLaunchCounter(launchCounterKey: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                preferences?.let{
                    // A missing key reads as 0; for example, a stored 3 posts 3 to observers and
                    // writes 4.
                    val counter = it.getInt(launchCounterKey, 0)
                    AppLogger.log("Timber: MainVM: launchCounter is %s", counter)
                    launchCounter.postValue(counter)
                    // The KTX edit applies asynchronously by default, so the new count is not
                    // committed to disk right away.
                    it.edit {
                        putInt(launchCounterKey, counter + 1)
                    }
                }
            }
        }
    }

    fun getLaunchCounter(): LiveData<Int> {
        return launchCounter
    }

    fun initializeRoomDbForFirstUse(){
        AppLogger.log("Timber: MainVM: initializing room for first DB usage")
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                saveAssetRadiosToDB()
            }
        }
    }

    fun readPersonalizedAdsValueFromSharedPref(){
        val context = contextRef.get()?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                // A missing key or null preferences both yield true.
                val prefPersonalizedAds = preferences?.getBoolean(context.getString(R.string.sharedpref_key_personalized_ads), true) ?: true

                //only update ad preferences if they differ
                val playerStateSharedData = PlayerState.getInstance().getPersonalizedAds()
                // Posting only on a difference avoids waking observers with an unchanged value.
                if (playerStateSharedData.value != prefPersonalizedAds) {
                    playerStateSharedData.postValue(prefPersonalizedAds)
                }
            }
        }
    }

    fun reloadAds(){
        val context = contextRef.get()?: return
        viewModelScope.launch {
            withContext(Dispatchers.Main){
                // The manager is handed a new weak reference, so it does not hold the context
                // strongly.
                AdManager.getInstance().reloadIfNeeded(WeakReference(context))
            }
        }
    }

    override fun onCleared() {
        AppLogger.log("Timber: mainVM clearing main view model")
        // cancelAll removes every notification this app has posted, not just those created here.
        cancelNotifications()
        super.onCleared()
    }

    fun configureMobileAdsSdk(c: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.Main){
                // Initialize the SDK.
                MobileAds.initialize(c) { }
            }
        }
    }
}
