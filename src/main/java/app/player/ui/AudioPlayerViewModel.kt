/*
 * Connects the UI to a bound foreground playback service and mirrors its state into LiveData and
 * the shared PlayerState. play and togglePlayPause go through selectRadio, which either pauses the
 * current station or makes the requested one current; play then binds and starts the service,
 * passing the radio only as an intent extra. The binder reference exists only after
 * onServiceConnected, so pause, timer and mute calls made before that are silently skipped. The
 * service reports back through the PlaybackListener callbacks, and interstitial callbacks mute and
 * unmute it while an ad is visible. onCleared undoes the binding and all listener and network
 * registrations.
 */
package app.player.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import advertising.Interstitial
import advertising.AdManager
import app.database.AppRepository
import com.google.gson.Gson
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.AudioPlayingService
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.asRecentRadioDBModel
import com.seldefen.puertoricoradios.network.ConnectivityObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import timber.log.Timber
import player.PlayerState

class AudioPlayerViewModel (
    context: Context,
    private val repository: AppRepository?
        ) : ViewModel(), AudioPlayingService.PlaybackListener,
    Interstitial.InterstitialListener {

    /**
     * clearTrack runs before each new station starts; onMetadataUpdate receives every metadata
     * list that onTrackInfo does not store on the radio itself.
     */
    interface AudioTrackListener {
        fun onMetadataUpdate(trackInfo: List<String>?)
        fun clearTrack()
    }

    /**
     * Only a weak reference is kept, so the view model does not keep the context alive; every use
     * goes through get() and skips its work once the context is gone.
     */
    private val contextRef = WeakReference(context)
    val context: WeakReference<Context>
        get() = contextRef

    /**
     * Starts as STOPPED and is written with .value, which LiveData only allows on the main thread,
     * so the service callbacks that update it must arrive there.
     */
    val playerStatus = MutableLiveData(PlaybackState.STOPPED)
    val getPlayerStatus: LiveData<PlaybackState>
        get() = playerStatus

    /**
     * Null until onServiceConnected, and null again after a disconnect or onCleared; every service
     * call uses ?. and does nothing while it is null.
     */
    private var playbackBinder: AudioPlayingServiceBinder? = null
    /**
     * Assigned on the IO dispatcher in initializeSuspended; cancelTimer reads it, so cancelling
     * before that finishes writes nothing to the preferences.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Lazy, so the same ServiceConnection instance is passed to both bindService and
     * unbindService, which Android requires for unbinding.
     */
    private val serviceConnection by lazy {
        object : ServiceConnection {

            override fun onServiceConnected(className: ComponentName, service: IBinder?) {
                Timber.d("Timber: audioplayerVM: service connected")
                if (service != null) {
                    // called when the connection to the service is established
                    playbackBinder = service as AudioPlayingServiceBinder

                    // If the service is already gone, registration and the status sync are
                    // skipped, but bound is still set below.
                    playbackBinder?.getService()?.get()?.also {
                        Timber.d("Timber: audioplayerVM: registering listener, bound")
                        it.registerSingleListener(this@AudioPlayerViewModel)
                        Timber.d("Timber: audioplayerVM: updating play status to: %s", it.getState())
                        // Copies the service's current state so the UI reflects playback that was
                        // already running before this binding.
                        playerStatus.value = it.getState()
                    }
                    bound = true
                }
            }

            override fun onServiceDisconnected(className: ComponentName) {
                // received when the service unexpectedly disconnects; the binding stays until
                // onCleared unbinds it
                Timber.d("Timber: audioplayerVM: service disconnected")
                // bound stays true, so onCleared still unbinds; until a reconnect, pause, timer
                // and mute calls do nothing.
                playbackBinder = null
            }
        }
    }

    private var bound = false

    /**
     * Returns true when the caller should stop because playback was paused or no radio was given,
     * and false when the data is now the current radio and playback should go ahead. For example,
     * with radio 5 current and PLAYING, selecting 5 pauses and returns true; with 5 current and
     * STOPPED it returns false; selecting 7 while 5 is current makes 7 current and returns false.
     */
    private fun selectRadio(data: Radio?): Boolean {

        if(data != null){
            if(PlayerState.getInstance().currentRadio.value?.id == data.id){
                // radio was already selected
                if(getPlayerStatus.value == PlaybackState.PLAYING || getPlayerStatus.value == PlaybackState.BUFFERING) {
                    // pause playback
                    Timber.d("Timber: audioplayerVM: same radio was already playing")
                    pausePlayback()
                    return true
                }
                // if stopped or muted, show interstitial and start radio again
                else {
                    // LiveData's setValue dispatches even when the value is the same object, so
                    // observers are notified again and the station restarts.
                    PlayerState.getInstance().currentRadio.value = data
                }
            }
            if(data.id != PlayerState.getInstance().currentRadio.value?.id){
                PlayerState.getInstance().currentRadio.value = data
            }

            return false
        }else {
            // no radio selected
            Timber.d("Timber: audioplayerVM: no radio data present")
            // Because a null radio returns true here, play(null) never reaches the service start
            // below.
            pausePlayback()
            return true
        }
    }

    /**
     * Function to play a new radio station
     */
    fun play(data: Radio?) {
        // The status checks below compare onlineState with false, so a null onlineState counts as
        // online.
        Timber.d("Timber: audioplayerVM: checking if audio should be played")
        // register the network callback to start monitoring network status
        ConnectivityObserver.getInstance().registerNetworkCallback(context)

        // stop playback if offline
        if(PlayerState.getInstance().onlineState.value == false){
            Timber.d("Timber: audioplayerVM: No network connection available!")
            // update play status
            playerStatus.value = PlaybackState.STOPPED
            PlayerState.getInstance().currentRadio.value = null
        }

        val result = selectRadio(data)
        if(result) { return }

        // Offline case: currentRadio was cleared above, so selectRadio has just made data current
        // and returned false. For play(radio 5) offline, radio 5 ends up current with status
        // STOPPED, and the service is not started.
        if(PlayerState.getInstance().onlineState.value == false){
            return
        }

        // data is non-null in practice here, since selectRadio returns true for null.
        data?.also { data -> // only execute if radio data is correctly present

            // clear the current track on all listeners
            trackListeners.forEach {
                // Each listener is wrapped separately, so one that throws does not keep the others
                // from being cleared.
                try {
                    it.clearTrack()
                }catch(e: Exception){
                    Timber.d("Timber: AudioPlayerVM: could not clear track")
                }
            }

            // insert into the recently played radios
            viewModelScope.launch {
                // Failures in recording the recent radio are swallowed both here and inside
                // insertRecentRadio, so they never affect playback.
                try {
                    insertRecentRadio(data)
                }catch (e: Exception) { }
            }

            // register this view model as the service's listener
            playbackBinder?.getService()?.get()?.registerSingleListener(this)


            // without a context there's no way to play audio
            context.get()?.also { context ->
                Intent(context, AudioPlayingService::class.java).also { intent ->

                    intent.putExtra("radio", data)
                    // Binding delivers the binder to serviceConnection, which registers this
                    // listener. The foreground start keeps the service running on its own terms.
                    // The radio travels to the service only through the intent extra.
                    // The binding stands from here until onCleared unbinds it, connected or not.
                    if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) bound = true
                    ContextCompat.startForegroundService(context, intent)

                }
            }


            // The interstitial callbacks reach this view model because init registered it, and
            // onShown and onDismissed then mute and unmute the service.
            AdManager.getInstance().showInterstitial()
        }
    }

    /**
     * Runs on the IO dispatcher; when repository is null, nothing is stored.
     */
    private suspend fun insertRecentRadio(radio: Radio) = withContext(Dispatchers.IO) {
        try {
            val recentRadio = radio.asRecentRadioDBModel()
            repository?.insertRecentRadio(recentRadio)
        } catch (e: Exception) { }
    }

    /**
     * States other than the four named here leave the click with no effect. Replaying the current
     * radio makes selectRadio take its same-id branch, which returns false because the status is
     * not PLAYING or BUFFERING.
     */
    fun togglePlayPause(){
        Timber.d("Timber: audioplayerVM: play/pause click detected")
        if(getPlayerStatus.value == PlaybackState.PLAYING || getPlayerStatus.value == PlaybackState.BUFFERING) {
            pausePlayback()
        }
        else if(getPlayerStatus.value == PlaybackState.STOPPED || getPlayerStatus.value == PlaybackState.MUTED){
            play(PlayerState.getInstance().currentRadio.value)
        }
    }

    /**
     * This function stops the player
     */
    private fun pausePlayback() {
        // The new status is not set here; it arrives later through onStateChanged from the
        // service.
        Timber.d("Timber: audioplayerVM: pausing audio player")
        playbackBinder?.getService()?.get()?.also {
            it.stopPlayback()
        }
    }

    /**
     * Stores the sleep timer and starts it on the bound service
     */
    fun startTimer(minutes: Int){
        // The preference write runs asynchronously while the service call at the end runs
        // immediately, so the service timer can start before the value is stored. Minutes are
        // converted to seconds, so 15 minutes becomes 900.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                context.get()?.also { context ->
                    Timber.d("Timber: audioplayerVM: starting timer")
                    val sharedPref = context.getSharedPreferences(
                        context.getString(R.string.sharedpref_filename),
                        Context.MODE_PRIVATE
                    ) ?: return@withContext
                    with(sharedPref.edit()) {
                        putInt(context.getString(R.string.sharedpref_key_timer), minutes*60)
                        apply()
                    }
                }
            }
        }
        // Skipped when the service is not bound, though the preference is still written.
        playbackBinder?.getService()?.get()?.startSleepTimer(minutes*60)
    }

    fun cancelTimer() {
        // Resets the stored timer to 0 through the cached preferences field rather than reopening
        // the file as startTimer does.
        Timber.d("Timber: audioplayerVM: cancel timer")
        playbackBinder?.getService()?.get()?.cancelSleepTimer()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                context.get()?.also { context ->
                    withContext(Dispatchers.IO) {
                        with(preferences?.edit()) {
                            this?.putInt(context.getString(R.string.sharedpref_key_timer), 0)
                            this?.apply()
                        }
                    }
                }
            }
        }
    }

    // initialize variables and values
    init {
        // Runs in viewModelScope, which uses the main dispatcher: it registers for interstitial
        // callbacks first, then restores the saved radio.
        viewModelScope.launch {
            Timber.d("Timber: audioplayerVM initializing audio player view model")
            AdManager.getInstance().registerInterstitialListener(this@AudioPlayerViewModel)
            initializeSuspended()
        }
    }

    // restore last played radio from shared preferences on init
    // this just restores the UI, it does not restart playback
    private suspend fun initializeSuspended() {
        // With no context, nothing is restored and preferences stays null.
        val context = context.get() ?: return
        withContext(Dispatchers.IO) {
            preferences = context.getSharedPreferences(
                context.getString(R.string.sharedpref_filename),
                Context.MODE_PRIVATE
            )

            val gson = Gson()

            // Gson returns null for a null JSON string, so when no radio was saved, data is null
            // and nothing is posted.
            val data: Radio? = gson.fromJson(
                preferences?.getString(context.getString(R.string.sharedpref_key_play_radio), null),
                Radio::class.java
            )

            // Uses postValue because this runs on an IO thread, where setValue is not allowed.
            data?.let { PlayerState.getInstance().currentRadio.postValue(it) }
        }
    }

    /**
     * Ad handling functions. These take care of muting and unmuting the audio player service
     * during ads.
     */

    override fun onShown() {
        Timber.d("Timber: audioplayerVM: interstitial visible, muting")
        playbackBinder?.getService()?.get()?.mute()
    }

    override fun onDismissed() {
        Timber.d("Timber: audioplayerVM: interstitial done, unmuting")
        playbackBinder?.getService()?.get()?.unmute()
    }

    override fun onStateChanged(status: PlaybackState) {
        Timber.d("Timber: audioplayerVM: player status changed: %s", status.toString())
        playerStatus.value = status
    }

    override fun onError() {
        Timber.d("Timber: audioplayerVM: service error detected")
        // Errors while offline are ignored so a station is not marked unavailable just because the
        // network is down.
        if(PlayerState.getInstance().onlineState.value == false) {
            return
        }
        // The radio is changed in place and then reassigned to itself so that currentRadio
        // observers are notified of the change.
        PlayerState.getInstance().currentRadio.value?.unavailable = true
        PlayerState.getInstance().currentRadio.value = PlayerState.getInstance().currentRadio.value
    }

    override fun onTrackInfo(metadata: List<String>?) {
        try {
            Timber.d("Timber: audioplayerservice: extractTrackInfo: onMetadata: ")
            // A single-element list is stored as extraInfo on the current radio; null, empty or
            // longer lists go to the track listeners. For example, ["Live"] becomes extraInfo,
            // while ["Artist", "Title"] is forwarded.
            if (metadata != null && metadata.size == 1) {
                PlayerState.getInstance().currentRadio.value?.extraInfo = metadata[0]
                PlayerState.getInstance().currentRadio.value =
                    PlayerState.getInstance().currentRadio.value
            } else {
                trackListeners.forEach {
                    it.onMetadataUpdate(metadata)
                }
            }
        } catch (e: Exception) {
            Timber.d("Could not process metadata")
        }
    }

    override fun onCleared() {
        Timber.d("Timber: clearing audio player view model")
        // the viewmodel is no longer needed, stop the player if it is stopped or muted
        if(getPlayerStatus.value == PlaybackState.STOPPED || getPlayerStatus.value == PlaybackState.MUTED) {
            playbackBinder?.getService()?.get()?.stopPlayback()
        }
        playbackBinder?.getService()?.get()?.removeListener()
        // Unbind from the service
        if (bound) {
            try {
                // Exceptions from unbinding are swallowed so the rest of the cleanup still runs.
                context.get()?.unbindService(serviceConnection)
            } catch (e: Exception) {}
            bound = false
        }
        // unregister the connectivity manager
        try {
            (context.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.also {
                ConnectivityObserver.getInstance().unregisterNetworkCallback(it)
            }
        } catch(e: Exception) {}

        AdManager.getInstance().removeInterstitialListener()

        trackListeners.clear()
        // Cleared last, so the service calls above still reach the service.
        playbackBinder = null
        super.onCleared()
    }

    /**
     * Plain ArrayList without synchronization; addTrackListener keeps each listener at most once.
     */
    private val trackListeners: ArrayList<AudioTrackListener> = ArrayList()
    fun addTrackListener(newListener: AudioTrackListener){
        Timber.d("Timber: audioplayerVM: adding audio track listener")
        if(trackListeners.contains(newListener).not())
            trackListeners.add(newListener)
    }

    fun removeTrackListener(listener: AudioTrackListener) {
        Timber.d("Timber: audioplayerVM: removing audio track listener")
        if(trackListeners.contains(listener)) {
            trackListeners.remove(listener)
        }
    }

    /**
     * Removes only the first match, which is the same effect as removeTrackListener because
     * duplicates are never added.
     */
    fun clearTrackListener(listener: AudioTrackListener) {
        Timber.d("Timber: audioplayerVM: cleaning audio track listeners")
        val iterator = trackListeners.iterator()
        while(iterator.hasNext()){
            if(iterator.next() == listener) {
                iterator.remove()
                break
            }
        }
    }
}
