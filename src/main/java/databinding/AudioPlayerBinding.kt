package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import app.player.ui.AudioPlayerViewModel
import com.seldefen.puertoricoradios.R

/** Hand-written view binding for res/layout/fragment_audio_player.xml. */
class AudioPlayerBinding private constructor(val root: ConstraintLayout) {

    /** The layout's root view. */
    val audioContainer: ConstraintLayout = root
    val ivNowPlayingImage: ImageView = root.findViewById<ImageView>(R.id.ivNowPlayingImage)!!
    val ivRadioItemAction: ImageView = root.findViewById<ImageView>(R.id.ivRadioItemAction)!!
    val tvRadioItemName: TextView = root.findViewById<TextView>(R.id.tvRadioItemName)!!
    val tvRadioItemSlogan: TextView = root.findViewById<TextView>(R.id.tvRadioItemSlogan)!!
    val tvNowPlayingArtist: TextView = root.findViewById<TextView>(R.id.tvNowPlayingArtist)!!
    val tvNowPlayingTitle: TextView = root.findViewById<TextView>(R.id.tvNowPlayingTitle)!!
    val ibPlayPause: ImageButton = root.findViewById<ImageButton>(R.id.ibPlayPause)!!
    val pbLoading: ProgressBar = root.findViewById<ProgressBar>(R.id.pbLoading)!!

    /** Stored only: the layout has no expressions that read the view model. */
    var viewModel: AudioPlayerViewModel? = null

    var lifecycleOwner: LifecycleOwner? = null

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AudioPlayerBinding {
            val view = inflater.inflate(R.layout.fragment_audio_player, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): AudioPlayerBinding = AudioPlayerBinding(view as ConstraintLayout)
    }
}
