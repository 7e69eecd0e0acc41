package com.seldefen.puertoricoradios.track

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Track

/** Favorite track rows; the heart calls the track click listener. */
class TrackAdapter(private val glide: RequestBuilder<Drawable>) :
    ListAdapter<Track, TrackAdapter.TrackViewHolder>(TrackDiffCallback),
    ListPreloader.PreloadModelProvider<Track> {

    private var trackClick: ((Track) -> Unit)? = null

    fun setTrackClickListener(listener: (Track) -> Unit) {
        trackClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_track, parent, false)
        return TrackViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getPreloadItems(position: Int): List<Track> =
        currentList.getOrNull(position)?.takeIf { it.imageUrl.isNotEmpty() }?.let { listOf(it) } ?: emptyList()

    override fun getPreloadRequestBuilder(item: Track): RequestBuilder<*> = coverRequest(item)

    /** The cover, or the placeholder itself when the track has no image url. */
    private fun coverRequest(track: Track): RequestBuilder<Drawable> =
        if (track.imageUrl.isEmpty()) glide.clone().load(R.drawable.placeholder)
        else glide.clone().load(track.imageUrl).placeholder(R.drawable.placeholder)

    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cover = itemView.findViewById<ImageView>(R.id.ivTrackCover)!!
        private val title = itemView.findViewById<TextView>(R.id.tvTrackTitle)!!
        private val artist = itemView.findViewById<TextView>(R.id.tvTrackArtist)!!
        private val favorite = itemView.findViewById<ImageButton>(R.id.ibTrackFavorite)!!
        private var track: Track? = null

        init {
            favorite.setOnClickListener { track?.let { trackClick?.invoke(it) } }
        }

        fun bind(track: Track) {
            this.track = track
            title.text = track.title
            artist.text = track.artist
            favorite.setImageResource(if (track.isFavorite) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off)
            coverRequest(track).into(cover)
        }
    }
}

private object TrackDiffCallback : DiffUtil.ItemCallback<Track>() {
    override fun areItemsTheSame(oldItem: Track, newItem: Track): Boolean = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Track, newItem: Track): Boolean = oldItem == newItem
}
