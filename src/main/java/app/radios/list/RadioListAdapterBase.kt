/*
 * Binds Radio items into rows or grid cells, keeps track of one highlighted radio, and builds
 * Glide thumbnail requests for logos stored in Firebase Storage. DiffUtil matches items by id and
 * compares their contents with equals. Each view holder wires its listeners once and reports the
 * radio it last bound. Binding and preloading both go through thumbnailRequest, so Glide sees the
 * same request for a radio either way.
 */
package app.radios.list

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio

/** Radios are the same item when their ids match. */
object RadioDiffCallback : DiffUtil.ItemCallback<Radio>() {
    override fun areItemsTheSame(oldItem: Radio, newItem: Radio): Boolean = oldItem.id == newItem.id
    /**
     * When the contents are equal, DiffUtil skips rebinding that row.
     */
    override fun areContentsTheSame(oldItem: Radio, newItem: Radio): Boolean = oldItem == newItem
}

/** A radio row or grid cell; the slogan view is optional (the grid cell has none). */
class RadioViewHolder(
    itemView: View,
    onItemClick: (Radio) -> Unit,
    onFavoriteClick: (Radio) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each !! throws when the holder is created if the layout lacks that id.
     */
    private val logo = itemView.findViewById<ImageView>(R.id.ivRadioLogo)!!
    private val name = itemView.findViewById<TextView>(R.id.tvRadioName)!!
    private val slogan: TextView? = itemView.findViewById(R.id.tvRadioSlogan)
    private val favorite = itemView.findViewById<ImageButton>(R.id.ibFavorite)!!
    private var radio: Radio? = null

    init {
        // The listeners read radio at click time, so a recycled holder reports the radio it last
        // bound. Clicks before the first bind do nothing.
        itemView.setOnClickListener { radio?.let(onItemClick) }
        favorite.setOnClickListener { radio?.let(onFavoriteClick) }
    }

    fun bind(radio: Radio, selected: Boolean, thumbnail: RequestBuilder<Drawable>) {
        this.radio = radio
        name.text = radio.name
        slogan?.text = radio.slogan
        favorite.setImageResource(if (radio.favorized) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off)
        itemView.isSelected = selected
        // Resource 0 clears the background, so a recycled row that was highlighted loses its
        // highlight.
        itemView.setBackgroundResource(if (selected) R.drawable.layout_rect_round_colorprimary_smallradius else 0)
        // Glide's into replaces any earlier load on this ImageView, so the placeholder shows until
        // this radio's logo arrives, never the previous one.
        thumbnail.into(logo)
    }
}

/**
 * Shared code of the phone list and the tablet grid: clicks, the highlighted current radio and the
 * thumbnail requests (bound and preloaded the same way, so preloads hit the cache).
 */
abstract class RadioListAdapterBase(
    private val glide: RequestBuilder<Drawable>,
    @LayoutRes private val layout: Int
) : ListAdapter<Radio, RadioViewHolder>(RadioDiffCallback), ListPreloader.PreloadModelProvider<Radio> {

    private var itemClick: ((Radio) -> Unit)? = null
    private var favoriteClick: ((Radio) -> Unit)? = null
    private var selectedId: String? = null

    fun setOnItemClick(listener: (Radio) -> Unit) {
        itemClick = listener
    }

    fun setOnFavoriteClick(listener: (Radio) -> Unit) {
        favoriteClick = listener
    }

    /** Highlights the radio with this id and redraws the old and new highlighted rows. */
    protected fun select(id: String) {
        val old = selectedId
        // Selecting the same id again does nothing. For example, with "a" selected, select("b")
        // stores "b" first and then redraws the rows of "a" and "b", so both rebind against the
        // new id. An id that is not in the list is still stored.
        if (old == id) return
        selectedId = id
        currentList.forEachIndexed { position, radio ->
            if (radio.id == id || radio.id == old) notifyItemChanged(position)
        }
    }

    /** The items the preloader reads; the submitted list unless a subclass keeps its own. */
    protected open val preloadRadios: List<Radio> get() = currentList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // These lambdas look up itemClick and favoriteClick when a click happens, so listeners set
        // after the holders exist still apply.
        return RadioViewHolder(view, { itemClick?.invoke(it) }, { favoriteClick?.invoke(it) })
    }

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {
        val radio = getItem(position)
        holder.bind(radio, radio.id == selectedId, thumbnailRequest(radio))
    }

    /**
     * Returns one radio per position, or none when the position is outside preloadRadios.
     */
    override fun getPreloadItems(position: Int): List<Radio> =
        preloadRadios.getOrNull(position)?.let { listOf(it) } ?: emptyList()

    override fun getPreloadRequestBuilder(item: Radio): RequestBuilder<*> = thumbnailRequest(item)

    /**
     * clone() keeps per-request options off the shared builder. The path is
     * THUMBNAIL_FOLDER/<id>.webp in the default Storage bucket.
     */
    private fun thumbnailRequest(radio: Radio): RequestBuilder<Drawable> =
        glide.clone()
            .load(Firebase.storage.reference.child("$THUMBNAIL_FOLDER/${radio.id}.webp"))
            .placeholder(R.drawable.ic_radio)
            .fitCenter()

    private companion object {
        const val THUMBNAIL_FOLDER = "vViLFDcmDOPghBFqEo3OEpGOfg82/thumbnails"
    }
}
