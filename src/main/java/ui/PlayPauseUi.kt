/*
 * Maps a playback state onto the play button and spinner. Buffering shows the spinner and makes
 * the button invisible while it keeps its space. Playing and muted show the stop icon, and every
 * other state, null included, shows play.
 */
package ui

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.PlaybackState

/** Shows the play/stop button or the buffering spinner for a player state. */
object PlayPauseUi {
    fun update(state: PlaybackState?, button: ImageButton, progress: ProgressBar) {
        progress.visibility = if (state == PlaybackState.BUFFERING) View.VISIBLE else View.GONE
        button.visibility = if (state == PlaybackState.BUFFERING) View.INVISIBLE else View.VISIBLE
        button.setImageResource(
            if (state == PlaybackState.PLAYING || state == PlaybackState.MUTED) R.drawable.ic_stop else R.drawable.ic_play
        )
    }
}
