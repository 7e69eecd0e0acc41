/*
 * Holds the radio details screen's views, fills the radio and track parts from Radio and Track
 * values, and forwards the two favorite buttons to RadiosViewModel and TrackViewModel. The click
 * listeners are installed once, at construction. They read the radio, track and view model fields
 * at click time, so those fields can be assigned later, in any order.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.Track
import com.seldefen.puertoricoradios.radios.RadiosViewModel
import com.seldefen.puertoricoradios.track.TrackViewModel

/**
 * Hand-written view binding for res/layout/fragment_radio_details.xml. Setting [radio] or [track]
 * fills their views at once; the favorite buttons call the view models with the values bound at
 * the time of the click.
 */
class RadioDetailsBinding private constructor(val root: ScrollView) {

    /**
     * Each !! throws during bind if the layout lacks that id.
     */
    val backButton: ImageButton = root.findViewById<ImageButton>(R.id.backButton)!!
    val settingsButton: ImageButton = root.findViewById<ImageButton>(R.id.settingsButton)!!
    val radioLogo: ImageView = root.findViewById<ImageView>(R.id.radioLogo)!!
    val radioName: TextView = root.findViewById<TextView>(R.id.radioName)!!
    val radioSlogan: TextView = root.findViewById<TextView>(R.id.radioSlogan)!!
    val radioFavorite: ImageButton = root.findViewById<ImageButton>(R.id.radioFavorite)!!
    val trackContainer: LinearLayout = root.findViewById<LinearLayout>(R.id.trackContainer)!!
    val trackArtwork: ImageView = root.findViewById<ImageView>(R.id.trackArtwork)!!
    val trackTitle: TextView = root.findViewById<TextView>(R.id.trackTitle)!!
    val trackArtist: TextView = root.findViewById<TextView>(R.id.trackArtist)!!
    val trackAlbum: TextView = root.findViewById<TextView>(R.id.trackAlbum)!!
    val trackDate: TextView = root.findViewById<TextView>(R.id.trackDate)!!
    val trackFavorite: ImageButton = root.findViewById<ImageButton>(R.id.trackFavorite)!!

    var radio: Radio? = null
        set(value) {
            field = value
            // Only the name, slogan and favorite icon change here. Null blanks both texts, and `==
            // true` turns it into the off icon.
            radioName.text = value?.name
            radioSlogan.text = value?.slogan
            radioFavorite.setImageResource(favoriteIcon(value?.favorized == true))
        }

    var track: Track? = null
        set(value) {
            field = value
            // Only the album, date and favorite icon change here; trackTitle, trackArtist and
            // trackArtwork are not touched by this setter.
            trackAlbum.text = value?.album
            trackDate.text = value?.date
            trackFavorite.setImageResource(favoriteIcon(value?.isFavorite == true))
        }

    var radioViewModel: RadiosViewModel? = null

    var trackViewModel: TrackViewModel? = null

    /**
     * Held only; the setters write views directly, so nothing waits on this owner.
     */
    var lifecycleOwner: LifecycleOwner? = null

    init {
        // A click does nothing while the view model is null. A view model that is set receives the
        // current value, even when that value is null.
        radioFavorite.setOnClickListener { radioViewModel?.favor(radio) }
        trackFavorite.setOnClickListener { trackViewModel?.favor(track) }
    }

    private fun favoriteIcon(favorite: Boolean): Int =
        if (favorite) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RadioDetailsBinding {
            val view = inflater.inflate(R.layout.fragment_radio_details, parent, false)
            // The view is added to parent only when attachToParent is true and parent is not null.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): RadioDetailsBinding = RadioDetailsBinding(view as ScrollView)
    }
}
