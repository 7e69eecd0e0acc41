/*
 * Shows the favorite radios and favorite tracks in two lists, with two tabs that switch which
 * list's container is visible. onCreateView inflates the binding. onViewCreated then runs
 * configureRadiosList and configureTracksList. Each of those builds an adapter with a thumbnail
 * request, adds an image preloader and observes LiveData that pushes the lists into the adapter
 * and toggles an empty-state text. Clicks go to the activity-scoped view models, and the binding
 * is usable only between onCreateView and onDestroyView.
 */
package app.favorites

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.puertoricoradios.R
import com.bumptech.glide.RequestBuilder
import com.seldefen.puertoricoradios.domain.Track
import com.seldefen.puertoricoradios.radios.RadiosViewModel
import com.seldefen.puertoricoradios.track.TrackAdapter
import com.seldefen.puertoricoradios.track.TrackViewModel
import core.AppComponent
import core.DimensionHelper
import app.player.ui.AudioPlayerViewModel
import app.radios.list.AllRadiosListAdapter
import advertising.AdManager
import binding.FavoritesBinding
import imageloader.ImageLoader
import logging.AppLogger
import player.PlayerState
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import java.lang.ref.WeakReference

/**
 * A Fragment to display the favorite radios list and the favorite [Track]s
 */
class FavoritesFragment : Fragment() {
    private var _binding: FavoritesBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    /**
     * activityViewModels scopes these to the hosting activity, so other fragments of the same
     * activity get the same instances; the factory lambda reads context when the model is first
     * created.
     */
    private val playerViewModel: AudioPlayerViewModel by activityViewModels { AppComponent.getInstance().audioPlayerViewModelFactory(context) }
    private val favoritesViewModel: FavoritesViewModel by activityViewModels { AppComponent.getInstance().favoritesViewModelFactory(context) }

    private val trackViewModel: TrackViewModel by activityViewModels { AppComponent.getInstance().trackViewModelFactory(context) }
    private val radiosViewModel: RadiosViewModel by activityViewModels { AppComponent.getInstance().radiosViewModelFactory(context) }

    private fun configureRadiosList() {
        AppLogger.log("Timber: favorites fragment: configuring radios adapter")

        // The radios adapter uses this single drawable request builder for all of its thumbnails.
        val thumbnailRequestRadios: RequestBuilder<Drawable> = ImageLoader.with(this).asDrawable()
        binding.radiosTab.setOnClickListener {
            showRadios()
        }
        binding.songsTab.setOnClickListener {
            showTracks()
        }
        val mediaAdapter = AllRadiosListAdapter(thumbnailRequestRadios).also { mAdapter ->
            mAdapter.setOnItemClick {
                playerViewModel.play(it)
                // activity may be null here, in which case the WeakReference wraps null; the weak
                // reference alone does not keep the context alive.
                AdManager.getInstance().reloadBanner(WeakReference(activity?.applicationContext))
            }
            mAdapter.setOnFavoriteClick {
                radiosViewModel.favor(it)
            }
        }

        binding.radiosList.apply {
            // Lets the pool keep up to 10 recycled views of view type 0.
            recycledViewPool.setMaxRecycledViews(0, 10)
            addRadiosPreloader(mediaAdapter)
            adapter = mediaAdapter
        }

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume for a
        // new view.
        favoritesViewModel.favoriteRadios.observe(viewLifecycleOwner) { favorites ->
            val hasRadios: Boolean = favorites.isNotEmpty()
            val emptyView = binding.emptyRadiosText
            if (hasRadios) {
                emptyView.visibility = View.GONE
            } else {
                emptyView.visibility = View.VISIBLE
            }
            // An empty list that finds the adapter already empty changes only the empty-state
            // text.
            if (favorites.isEmpty() && mediaAdapter.itemCount == 0) return@observe
            // The adapter gets the radios through setRadios first, then through submitList.
            // toList() hands submitList a new list instance on each emission.
            mediaAdapter.setRadios(favorites)
            mediaAdapter.submitList(favorites.toList())
            AppLogger.log("Timber: restoring favorite instance state")
        }
        // A null current radio is ignored, so the adapter keeps whatever radio it last marked.
        PlayerState.getInstance().currentRadio.observe(viewLifecycleOwner){
            if (it != null)
                mediaAdapter.updateRadio(it.id)
        }
    }

    private fun addRadiosPreloader(adapter: AllRadiosListAdapter) {
        // The 48 dp icon size is converted to pixels. The preloader then loads images at that
        // fixed size for 4 items ahead of the scroll position.
        val iconSize = DimensionHelper.getInstance().dpToPx(48)
        binding.radiosList.addOnScrollListener(
                RecyclerViewPreloader(
                        ImageLoader.with(this),
                        adapter,
                        FixedPreloadSizeProvider(iconSize, iconSize),
                        4
                )
        )
    }

    private fun configureTracksList() {
        val thumbnailRequestTracks: RequestBuilder<Drawable> = ImageLoader.with(this).asDrawable()
        val tracksAdapter = TrackAdapter(thumbnailRequestTracks).also { mAdapter ->
            mAdapter.setTrackClickListener {
                trackViewModel.favor(it)
            }
        }

        binding.tracksList.apply {
            recycledViewPool.setMaxRecycledViews(0, 10)
            addTracksPreloader(tracksAdapter)
            adapter = tracksAdapter
        }

        trackViewModel.favoriteTracks.observe(viewLifecycleOwner) { favorites ->
            val emptyView: TextView = binding.emptyTracksText
            emptyView.visibility = if (favorites.isNotEmpty()) View.GONE else View.VISIBLE
            // Runs on every emission, including an empty list, before the early return below.
            trackViewModel.updateMissingTrackFavorites()
            // An empty emission while the adapter is already empty changes only the empty-state
            // text.
            if (favorites.isEmpty() && tracksAdapter.itemCount == 0) return@observe
            tracksAdapter.submitList(favorites.toList())
            AppLogger.log("Timber: restoring favorite instance state")

        }
    }

    private fun addTracksPreloader(adapter: TrackAdapter) {
        val iconSize = DimensionHelper.getInstance().dpToPx(48)
        binding.tracksList.addOnScrollListener(
                RecyclerViewPreloader(
                        ImageLoader.with(this),
                        adapter,
                        FixedPreloadSizeProvider(iconSize, iconSize),
                        4
                )
        )
    }

    private fun showRadios() {
        // Returns without logging or switching tabs when the fragment is not attached to a
        // context.
        val context = context ?: return
        this.context?.let { FirebaseAnalytics.getInstance(it).logEvent("opened_favorite_radios_screen", null) }
        // The inactive tab gets the grey background and the active tab the primary-colored one.
        // The containers are then swapped so that only one list shows.
        binding.songsTab.background = ContextCompat.getDrawable(context, R.drawable.layout_rect_round_grey_smallradius)
        binding.radiosTab.background = ContextCompat.getDrawable(context, R.drawable.layout_rect_round_colorprimary_smallradius)
        binding.tracksContainer.visibility = View.GONE
        binding.radiosContainer.visibility = View.VISIBLE
    }

    private fun showTracks() {
        val context = context ?: return
        this.context?.let { FirebaseAnalytics.getInstance(it).logEvent("opened_favorite_songs_screen", null) }
        binding.radiosTab.background = ContextCompat.getDrawable(context, R.drawable.layout_rect_round_grey_smallradius)
        binding.songsTab.background = ContextCompat.getDrawable(context, R.drawable.layout_rect_round_colorprimary_smallradius)
        binding.radiosContainer.visibility = View.GONE
        binding.tracksContainer.visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = FavoritesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The view models outlive the view because they are activity-scoped, so the binding
        // reference is dropped and the three observers are removed explicitly.
        _binding = null
        favoritesViewModel.favoriteRadios.removeObservers(viewLifecycleOwner)
        PlayerState.getInstance().currentRadio.removeObservers(viewLifecycleOwner)
        trackViewModel.favoriteTracks.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    override fun onResume() {
        // Reloads the banner on every resume, passing the activity through a WeakReference.
        AdManager.getInstance().reloadBanner(WeakReference(activity))
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sends the same event as showRadios once per view creation, without going through the tab
        // click.
        context?.let { FirebaseAnalytics.getInstance(it).logEvent("opened_favorite_radios_screen", null) }
        // Giving the binding the view model and the view lifecycle owner lets the layout's bound
        // expressions observe LiveData.
        binding.viewModel = favoritesViewModel
        binding.radiosList.setHasFixedSize(true)
        binding.lifecycleOwner = viewLifecycleOwner
        configureRadiosList()
        configureTracksList()
    }

    companion object
}
