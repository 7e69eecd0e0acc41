/*
 * Drives a compact now-playing bar for the current radio. Observers on the shared PlayerState
 * singleton and the activity-scoped player view model feed updateUi, which picks one of three
 * layouts in priority order: offline, then unavailable, then the radio's info. shownLayout records
 * that choice and gates later work: track metadata reaching the listener callbacks is passed to
 * the track view model, and the buffering spinner is forced on, only while the info layout is up.
 * initialLoad stays true until the first currentRadio emission has rendered, so animations and
 * online-state redraws are skipped before then.
 */
package app.player.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.firebase.storage.StorageReference
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.track.TrackViewModel
import core.AppComponent
import core.TextSanitizer
import databinding.AudioPlayerBinding
import events.AppEvents
import com.google.firebase.Firebase
import imageloader.ImageLoader
import logging.AppLogger
import player.PlayerState
import com.google.firebase.storage.storage
import com.bumptech.glide.load.engine.DiskCacheStrategy
import ui.ContainerAnimator
import ui.PlayPauseUi

/**
 * The shownLayout field records the layout on screen: 0 is radio info, 1 is unavailable, 2 is
 * offline, and -1 means nothing has been shown yet.
 */
class AudioPlayerFragment : Fragment(), AudioPlayerViewModel.AudioTrackListener {
    /**
     * Set in onCreateView and nulled in onDestroyView; methods that can run outside that window
     * read it with ?: return instead of through requireBinding.
     */
    private var binding: AudioPlayerBinding? = null
    private var radio: Radio? = null
    /**
     * Scoped to the activity, so the instance built by the AppComponent factory is shared with the
     * activity's other fragments.
     */
    private val playerViewModel: AudioPlayerViewModel by activityViewModels {
        AppComponent.getInstance().audioPlayerViewModelFactory(context)
    }

    private val trackViewModel: TrackViewModel by activityViewModels {
        AppComponent.getInstance().trackViewModelFactory(context)
    }

    /**
     * Thumbnails are looked up as <folder>/thumbnails/<radio id>.webp; loadThumbnail appends the
     * id and extension.
     */
    private val thumbnailFolder = "vViLFDcmDOPghBFqEo3OEpGOfg82"
    private var storageRef: StorageReference? =
        Firebase.storage.reference.child("$thumbnailFolder/thumbnails/")

    /**
     * Cleared at the end of the first currentRadio callback; until then layout changes draw
     * without the container animation and onlineState emissions do not redraw.
     */
    private var initialLoad = true

    // 0: radio info shown, 1: radio unavailable, 2: offline
    private var shownLayout = -1

    /**
     * Throws when the view is absent; only read right after inflation in onCreateView.
     */
    private val requireBinding: AudioPlayerBinding
        get() = binding!!

    /**
     * Does nothing before a radio is known; the radio icon shows while the image loads.
     */
    private fun loadThumbnail(imageView: ImageView) {
        val radio = radio ?: return
        ImageLoader.with(this)
            .load(storageRef?.child("${radio.id}.webp"))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_radio)
            .into(imageView)
    }

    /**
     * Offline takes priority and is shown even when no radio is set. A null onlineState is not
     * false, so it falls through to the radio checks; online with no radio leaves the screen as it
     * is.
     */
    private fun updateUi() {
        if (PlayerState.getInstance().onlineState.value == false) {
            showOfflineFields()
            return
        }

        val radio = radio ?: return

        if (radio.unavailable) {
            showUnavailableFields()
            return
        }

        showCurrentRadioInfo()
    }

    /**
     * Fires the detail-screen event before asking the host activity to navigate.
     */
    private fun openDetailScreen() {
        (activity as MainActivity).also {
            AppLogger.log("Timber: audioPlayerFragment: navigating to detail screen")
            AppEvents.getInstance().onDetailScreenOpened()
            it.navigateToDetail()
        }
    }

    /**
     * The action icon is made visible either way; only name, slogan and play button follow the
     * flag.
     */
    private fun setControlsVisible(binding: AudioPlayerBinding, visible: Boolean) {
        binding.ivRadioItemAction.visibility = VISIBLE
        binding.tvRadioItemName.setVisible(visible)
        binding.tvRadioItemSlogan.setVisible(visible)
        binding.ibPlayPause.setVisible(visible)
    }

    private fun showCurrentRadioInfo() {
        AppLogger.log("Timber: audioPlayerFragment: showing current radio info")
        val binding = binding ?: return
        val radio = radio ?: return

        // Marks the info layout, which enables metadata forwarding and the buffering spinner.
        shownLayout = 0

        with(binding) {
            ivNowPlayingImage.visibility = VISIBLE
            ivRadioItemAction.visibility = VISIBLE
            ibPlayPause.visibility = VISIBLE
            ivNowPlayingImage.clipToOutline = true
            loadThumbnail(ivNowPlayingImage)
            setControlsVisible(binding, true)

            ImageLoader.with(this@AudioPlayerFragment)
                .load(R.drawable.ic_more)
                .into(ivRadioItemAction)

            tvRadioItemName.text = radio.name
            tvRadioItemSlogan.text = radio.slogan

            // Clears the previous radio's track text; the currentTrack observer refills it when a
            // new track arrives.
            tvNowPlayingArtist.text = ""
            tvNowPlayingTitle.text = ""

            // Only this layout makes the bar open the detail screen; the other two replace the
            // listener with an empty one.
            audioContainer.setOnClickListener { openDetailScreen() }
        }
    }

    private fun showOfflineFields() {
        AppLogger.log("Timber: audioPlayerFragment: showing offline fields")
        val binding = binding ?: return

        setControlsVisible(binding, false)

        with(binding) {
            shownLayout = 2
            audioContainer.setOnClickListener {  }
            ivNowPlayingImage.clipToOutline = true

            tvNowPlayingTitle.text = resources.getString(R.string.offline1)
            tvNowPlayingArtist.text = resources.getString(R.string.offline2)

            // Must follow setControlsVisible, which just made this icon visible.
            ivRadioItemAction.visibility = GONE
            // Skipped on first render, so starting while offline draws without animation.
            if (!initialLoad)
                ContainerAnimator.animate(audioContainer, null)
        }
    }

    private fun showUnavailableFields() {
        AppLogger.log("Timber: audioPlayerFragment: showing unavailable fields")
        val binding = binding ?: return

        shownLayout = 1

        with(binding) {
            ivNowPlayingImage.clipToOutline = true
            loadThumbnail(ivNowPlayingImage)

            ImageLoader.with(this@AudioPlayerFragment)
                .load(R.drawable.ic_problem)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_problem)
                .into(ivRadioItemAction)
            setControlsVisible(binding, false)
            // Hides a spinner left by buffering; the playerStatus observer skips PlayPauseUi while
            // shownLayout is 1, so nothing brings it back here.
            pbLoading.visibility = GONE
            tvRadioItemName.text = radio?.name
            tvRadioItemSlogan.text = radio?.slogan
            audioContainer.setOnClickListener {}
            ivNowPlayingImage.clipToOutline = true
            tvNowPlayingTitle.text = getString(R.string.disconnected_radio)
            tvNowPlayingArtist.text = getString(R.string.looking_into_it)
            if (!initialLoad)
                ContainerAnimator.animate(audioContainer, null)
        }
    }

    private fun View.setVisible(visible: Boolean) {
        visibility = if (visible) VISIBLE else GONE
    }

    override fun clearTrack() {
        // Acts only when attached and on the info layout; otherwise the track view model keeps its
        // track.
        if (isAdded && shownLayout == 0) {
            AppLogger.log("Timber: audioPlayerFragment: clearing track info")
            trackViewModel.clearCurrentTrack()
        }
    }

    override fun onMetadataUpdate(metaData: List<String>?) {
        // Metadata, null included, goes to the track view model only while the info layout is up,
        // so offline and unavailable messages are left alone.
        if (isAdded && shownLayout == 0) {
            AppLogger.log("Timber: audioPlayerFragment: new track info found")

            trackViewModel.onNewTrackFound(metaData)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        binding = AudioPlayerBinding.inflate(inflater, group, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        AppLogger.log("Timber: audioPlayerFragment: destroying")
        // Unregisters before the binding is dropped.
        playerViewModel.removeTrackListener(this)
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        AppLogger.log("Timber: audioPlayerFragment: pausing")
        // Paired with onResume, so metadata callbacks arrive only while the fragment is resumed.
        playerViewModel.clearTrackListener(this)
        super.onPause()
    }

    override fun onResume() {
        AppLogger.log("Timber: audioPlayerFragment: resuming")
        playerViewModel.addTrackListener(this)
        super.onResume()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val binding = binding ?: return

        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = playerViewModel

        // Example: the first emission with radio A redraws without animation because initialLoad
        // is true, then clears it. Switching to B animates because the ids differ; A emitted again
        // redraws without animation.
        PlayerState.getInstance().currentRadio.observe(viewLifecycleOwner) {
            val isSameId = it?.id == radio?.id
            radio = it

            if (!isSameId && !initialLoad)
                ContainerAnimator.animate(binding.audioContainer, null)

            updateUi()
            initialLoad = false
        }

        playerViewModel.playerStatus.observe(viewLifecycleOwner) { playbackState ->
            binding.ibPlayPause.setOnClickListener { playerViewModel.togglePlayPause() }
            binding.pbLoading.setOnClickListener { playerViewModel.togglePlayPause() }

            // Skipped on the unavailable layout so its hidden controls stay hidden, and before the
            // first render.
            if (shownLayout != 1 && !initialLoad)
                PlayPauseUi.update(playbackState, binding.ibPlayPause, binding.pbLoading)

            // The spinner is forced on only on the info layout.
            if (playbackState == PlaybackState.BUFFERING && shownLayout == 0) {
                AppLogger.log("Timber: audioPlayerFragment: updating progress bar visibility")
                binding.pbLoading.setVisible(true)
            }
        }

        PlayerState.getInstance().currentTrack.observe(viewLifecycleOwner) {
            // A null track is ignored, so the old text stays until showCurrentRadioInfo blanks it.
            it ?: return@observe
            AppLogger.log("Timber: audioPlayerFragment: updating now playing info")

            binding.tvNowPlayingTitle.text = TextSanitizer.getInstance().sanitize(it.title)
            binding.tvNowPlayingArtist.text = TextSanitizer.getInstance().sanitize(it.artist)
        }

        PlayerState.getInstance().onlineState.observe(viewLifecycleOwner) {
            // Each switch, to offline or back online, redraws here. The first render is left to the
            // currentRadio observer.
            if (!initialLoad)
                updateUi()
        }
    }
}
