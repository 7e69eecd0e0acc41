/*
 * Holds one process-wide set of observable values that screens and the service read and write. The
 * search query is a StateFlow; the radio, track, network, ads and remote config values are
 * LiveData; loading, sync and restore are volatile flags.
 */
package player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.Track
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State shared by every screen for the life of the process: the chosen radio, the current track,
 * the search query, the network state and the ad and sync flags.
 */
class PlayerState private constructor() {
    val searchQuery = MutableStateFlow("")
    val currentRadio = MutableLiveData<Radio?>()
    val currentTrack = MutableLiveData<Track?>()
    /** Unknown (no value) until connectivity has been checked. */
    val onlineState = MutableLiveData<Boolean>()
    val reloadAdsEvent = MutableLiveData<Boolean>()
    /**
     * Starts as true and is handed out only as read-only LiveData.
     */
    private val remoteConfigEnabled = MutableLiveData(true)
    private val personalizedAds = MutableLiveData<Boolean>()
    @Volatile
    var loading = false
    @Volatile
    var favoritesSynced = false
    @Volatile
    var isRestored = false

    fun isLoading(): Boolean = loading

    fun getRemoteConfigEnabled(): LiveData<Boolean> = remoteConfigEnabled

    fun getPersonalizedAds(): MutableLiveData<Boolean> = personalizedAds

    companion object {
        @Volatile
        private var instance: PlayerState? = null

        /**
         * Double-checked locking: the unlocked read is cheap once the instance exists, and the
         * locked second read keeps two threads from building two; AppTest.reset clears instance by
         * reflection.
         */
        fun getInstance(): PlayerState = instance ?: synchronized(this) {
            instance ?: PlayerState().also { instance = it }
        }
    }
}
