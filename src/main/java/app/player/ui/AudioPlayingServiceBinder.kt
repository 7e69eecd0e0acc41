/*
 * Hands the service to bound clients; each getService call wraps the held instance in a new
 * WeakReference.
 */
package app.player.ui

import android.os.Binder
import com.seldefen.puertoricoradios.audioplayer.AudioPlayingService
import java.lang.ref.WeakReference

class AudioPlayingServiceBinder(private val audioPlayingService: AudioPlayingService) : Binder() {

    fun getService(): WeakReference<AudioPlayingService> {
        return WeakReference<AudioPlayingService>(audioPlayingService)
    }
 
}
