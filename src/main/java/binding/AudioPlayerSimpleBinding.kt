/*
 * Finds the play/pause button, loading bar and sleep timer text of the simple player layout once.
 * It also carries a view model and a lifecycle owner that nothing here reads.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.player.ui.AudioPlayerViewModel
import com.seldefen.puertoricoradios.R

/** Hand-written view binding for res/layout/fragment_audio_player_simple.xml. */
class AudioPlayerSimpleBinding private constructor(val root: LinearLayout) {

    /**
     * Each !! throws at bind time if the layout lacks that id.
     */
    val ibPlayPause: ImageButton = root.findViewById<ImageButton>(R.id.ibPlayPause)!!
    val pbLoading: ProgressBar = root.findViewById<ProgressBar>(R.id.pbLoading)!!
    val tvSleepTimer: TextView = root.findViewById<TextView>(R.id.tvSleepTimer)!!

    /** Stored only: the layout has no expressions that read the view model. */
    var viewModel: AudioPlayerViewModel? = null

    /**
     * Stored only, like viewModel; nothing here observes with it.
     */
    var lifecycleOwner: LifecycleOwner? = null

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AudioPlayerSimpleBinding {
            // attachToRoot stays false so that the view itself is returned; it is added to parent
            // only when attachToParent is true and parent exists.
            val view = inflater.inflate(R.layout.fragment_audio_player_simple, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): AudioPlayerSimpleBinding = AudioPlayerSimpleBinding(view as LinearLayout)
    }
}
