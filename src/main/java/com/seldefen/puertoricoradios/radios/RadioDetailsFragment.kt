/*
 * Shows the radio and track that are playing now. When the view is created, it puts the simple
 * player into the activity's player slot, inflates a data-binding layout tied to the
 * activity-scoped radio and track view models, logs an analytics event and loads the rectangle ad.
 * After that, it observes PlayerState's current radio and current track, and each emission rebinds
 * the logo or the track block. The binding is set only between onCreateView and onDestroyView, so
 * both bind methods return early outside that window.
 */
package com.seldefen.puertoricoradios.radios

import advertising.AdManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.player.ui.AudioPlayerSimpleFragment
import binding.RadioDetailsBinding
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio
import com.seldefen.puertoricoradios.domain.Track
import com.seldefen.puertoricoradios.track.TrackViewModel
import core.AppComponent
import core.TextSanitizer
import imageloader.ImageLoader
import logging.AppLogger
import player.PlayerState
import java.lang.ref.WeakReference

class RadioDetailsFragment : Fragment() {

    //variable to store viewBinding object
    private var binding: RadioDetailsBinding? = null
    private val storageUserId: String = "YOUR_FIREBASE_UID"

    /**
     * Storage folder "<storageUserId>/fullsize/" under the default bucket; bindRadio appends
     * "<radio.id>.webp", so a radio with id 42 loads ".../fullsize/42.webp".
     */
    private val fullsizeStorageRef = Firebase.storage.reference.child("$storageUserId/fullsize/")

    /**
     * activityViewModels scopes the model to the host activity, so other fragments of that
     * activity share the same instance; the factory lambda runs lazily on first access in
     * onCreateView, when context is attached.
     */
    private val trackViewModel: TrackViewModel by activityViewModels {
        AppComponent.getInstance()
            .trackViewModelFactory(context)
    }

    private val radioViewModel: RadiosViewModel by activityViewModels {
        AppComponent.getInstance()
            .radiosViewModelFactory(context)
    }

    /**
     * Throws if read while binding is null, so only use it between onCreateView and onDestroyView.
     */
    private val viewBinding get() = binding!!

    /**
     * Skips null tracks and tracks whose title and artist are both empty, and leaves the previous
     * content and visibility as they were; any other track makes the container visible.
     */
    private fun bindTrack(track: Track?) {
        if (binding == null) return
        if (track == null) return
        if (track.title.isEmpty() && track.artist.isEmpty()) return

        viewBinding.track = track
        viewBinding.trackContainer.visibility = View.VISIBLE

        // With no image URL, the placeholder is loaded explicitly so that artwork from an earlier
        // track is replaced.
        if (track.imageUrl.isNotEmpty()) {
            ImageLoader.with(this).load(track.imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(viewBinding.trackArtwork)
        } else {
            ImageLoader.with(this).load(R.drawable.placeholder)
                .into(viewBinding.trackArtwork)
        }

        // Title and artist pass through TextSanitizer before they are shown.
        viewBinding.trackTitle.text =
            TextSanitizer.getInstance().sanitize(track.title)

        viewBinding.trackArtist.text =
            TextSanitizer.getInstance().sanitize(track.artist)
    }

    private fun navigateBack() {
        findNavController().navigateUp()
    }

    private fun loadAdBanner() {
        try {
            val bannerView = viewBinding.root.findViewById<com.google.android.gms.ads.AdView>(R.id.avRectangleBanner)
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
            bannerView.loadAd(adRequest)
        } catch (e: Exception) {
            // Ignora falhas de carregamento de anúncio
        }
    }

    private fun bindRadio(radio: Radio?) {
        if (binding == null) return
        if (radio == null) return

        // The logo loads from the storage reference with a crossfade and shows ic_radio while it
        // loads.
        ImageLoader
            .with(this).load(fullsizeStorageRef.child("${radio.id}.webp"))
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(R.drawable.ic_radio)
            .into(viewBinding.radioLogo)
        viewBinding.radio = radio

        // bind navigation actions
        viewBinding.backButton.setOnClickListener { navigateBack() }
        // This requires the host activity to be MainActivity, or the cast fails on click.
        viewBinding.settingsButton.setOnClickListener { (activity as MainActivity).navigateToSettings() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This uses the activity's fragment manager, so the simple player replaces whatever
        // occupies lAudioPlayer and outlives this fragment's view.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.lAudioPlayer, AudioPlayerSimpleFragment(), "SIMPLE_AUDIOPLAYER_FRAGMENT")
            ?.commit()

        binding = RadioDetailsBinding.inflate(
            inflater,
            container,
            false
        )

        // When no context is attached, the event is not logged.
        context?.let { context ->
            FirebaseAnalytics.getInstance(context)
                .logEvent("opened_detail_screen", null)
        }

        viewBinding.radioViewModel = radioViewModel
        viewBinding.trackViewModel = trackViewModel

        //for binding adapter observing viewModel LiveData
        viewBinding.lifecycleOwner = viewLifecycleOwner

        // This must run after inflation because loadAdBanner reads viewBinding.root.
        loadAdBanner()

        return viewBinding.root
    }

    override fun onDestroyView() {
        AppLogger.log("Timber: RadioDetailsFragment: destroying view")
        // Drops the observers added in onViewCreated before the binding is cleared.
        PlayerState.getInstance().currentRadio.removeObservers(viewLifecycleOwner)
        PlayerState.getInstance().currentTrack.removeObservers(viewLifecycleOwner)
        // Clearing the binding keeps the fragment from holding the destroyed view hierarchy.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        // The activity is handed over inside a WeakReference, so the reference itself does not
        // keep it reachable.
        AdManager.getInstance().reloadBanner(WeakReference(activity))
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLogger.log("Timber: RadioDetailsFragment: view created")

        // Callbacks are tied to viewLifecycleOwner, so each emission only rebinds while a view
        // exists.
        PlayerState.getInstance().currentRadio.observe(viewLifecycleOwner) { radio -> bindRadio(radio) }
        PlayerState.getInstance().currentTrack.observe(viewLifecycleOwner) { track -> bindTrack(track) }
    }

}
