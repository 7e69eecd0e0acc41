/*
 * Finds the favorites screen's two tab buttons, their containers, their lists and their empty
 * texts once, from a LinearLayout root. viewModel and lifecycleOwner are held for callers and are
 * not read here.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.favorites.FavoritesViewModel
import com.seldefen.puertoricoradios.R

/** Hand-written view binding for res/layout/fragment_favorites.xml. */
class FavoritesBinding private constructor(val root: LinearLayout) {

    /**
     * Every lookup ends in !!, so a layout missing one of these ids fails at bind time rather than
     * on first use.
     */
    val radiosTab: Button = root.findViewById<Button>(R.id.radiosTab)!!
    val songsTab: Button = root.findViewById<Button>(R.id.songsTab)!!
    val radiosContainer: FrameLayout = root.findViewById<FrameLayout>(R.id.radiosContainer)!!
    val tracksContainer: FrameLayout = root.findViewById<FrameLayout>(R.id.tracksContainer)!!
    val radiosList: RecyclerView = root.findViewById<RecyclerView>(R.id.radiosList)!!
    val tracksList: RecyclerView = root.findViewById<RecyclerView>(R.id.tracksList)!!
    val emptyRadiosText: TextView = root.findViewById<TextView>(R.id.emptyRadiosText)!!
    val emptyTracksText: TextView = root.findViewById<TextView>(R.id.emptyTracksText)!!

    /** Stored only: the layout has no expressions that read the view model. */
    var viewModel: FavoritesViewModel? = null

    /**
     * Held only; no observer is registered with it here.
     */
    var lifecycleOwner: LifecycleOwner? = null

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FavoritesBinding {
            val view = inflater.inflate(R.layout.fragment_favorites, parent, false)
            // Inflated unattached so the root can be returned, then added to parent only when
            // asked and when parent is not null.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): FavoritesBinding = FavoritesBinding(view as LinearLayout)
    }
}
