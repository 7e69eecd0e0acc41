/*
 * Shows the play/pause button, a loading bar and a sleep-timer countdown for the player, using
 * view models shared with the host activity. Player state reaches the view through an observer on
 * playerStatus, and taps on either control go back as togglePlayPause. While resumed, the fragment
 * is registered as a track listener and forwards metadata or track clears to the track view model.
 * A countdown starts either from the seconds saved in shared preferences on resume or from a time
 * picked in the sleep-timer dialog.
 */
package app.player.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import dialogs.SleepTimerDialog
import binding.AudioPlayerSimpleBinding
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import com.seldefen.puertoricoradios.track.TrackViewModel
import core.AppComponent
import core.TextSanitizer
import kotlinx.coroutines.launch
import logging.AppLogger
import ui.AlarmActions.AlarmActionListener
import ui.PlayPauseUi

class AudioPlayerSimpleFragment : Fragment(), AudioPlayerViewModel.AudioTrackListener, SleepTimerDialog.Listener,
    AlarmActionListener {
    private val playerViewModel: AudioPlayerViewModel by activityViewModels {
        AppComponent.getInstance().audioPlayerViewModelFactory(context)
    }
    private val trackViewModel: TrackViewModel by activityViewModels {
        AppComponent.getInstance().trackViewModelFactory(context)
    }
    /**
     * Set only between onCreateView and onDestroyView; requireBinding throws outside that window.
     */
    private var binding: AudioPlayerSimpleBinding? = null
    private val requireBinding: AudioPlayerSimpleBinding
        get() = binding!!
    /**
     * Stays null until onViewCreated, and also when no activity is attached then; onResume skips
     * the saved timer in that case.
     */
    private var preferences: SharedPreferences? = null
    private lateinit var statusObserver: Observer<PlaybackState>
    /**
     * Holds at most one countdown; it is cancelled in onPause and before any replacement starts.
     */
    private var sleepTimer: CountDownTimer? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AudioPlayerSimpleBinding.inflate(inflater,
                container, false
            )
        return requireBinding.root
    }

    override fun onDestroyView(){
        // The listener and observers are detached before the binding is cleared, so their
        // callbacks stop before the view is gone.
        playerViewModel.removeTrackListener(this)
        playerViewModel.playerStatus.removeObservers(viewLifecycleOwner)
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        AppLogger.log("Timber: audioplayer simple fragment: pausing")
        sleepTimer?.cancel()
        // Paired with addTrackListener in onResume, so metadata arrives only while the fragment is
        // resumed.
        playerViewModel.clearTrackListener(this)
        super.onPause()
    }

    override fun onResume() {
        AppLogger.log("Timber: audioplayer simple fragment: resuming")
        preferences?.let {
            // The saved value is read as seconds, for example 300 becomes 300000 ms; a missing key
            // gives 0.
            val mills = (it.getInt(getString(R.string.sharedpref_key_timer), 0) * 1000).toLong()
            startSleepTimer(mills)
        }
            playerViewModel.addTrackListener(this)
            clearTimerDisplay()
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireBinding.viewModel = playerViewModel
        preferences = activity?.getSharedPreferences(activity?.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
        statusObserver = bindStatusView(
            requireBinding.ibPlayPause,
            requireBinding.pbLoading
        )
        playerViewModel.playerStatus
            .observe(viewLifecycleOwner, statusObserver)
        requireBinding.lifecycleOwner = viewLifecycleOwner
    }
    
    private fun bindStatusView(button: ImageButton, bar: ProgressBar): Observer<PlaybackState> {
        // Both the button and the loading bar toggle playback, so a tap still registers while
        // loading is shown.
        requireBinding.ibPlayPause.setOnClickListener { playerViewModel.togglePlayPause() }
        requireBinding.pbLoading.setOnClickListener { playerViewModel.togglePlayPause() }
        // Each emitted state is passed to PlayPauseUi with the two views captured here.
        return Observer { state: PlaybackState -> PlayPauseUi.update(state, button, bar) }
    }

    private fun clearTimerDisplay() {
    }

    private fun startSleepTimer(millis: Long) {
        // The binding is null after onDestroyView, so no countdown starts without a view.
        binding?.let {
            it.tvSleepTimer.visibility = View.VISIBLE
            // A running countdown would otherwise keep ticking and hide the label early
            sleepTimer?.cancel()
            sleepTimer = SleepTimer(it, millis).start()
        }
    }

    override fun onDialogDismissed() {

    }
    
    override fun onTimeSelected(minutes: Int) {
        // Runs in lifecycleScope, so this work is cancelled with the fragment's lifecycle; the
        // on-screen countdown below runs separately.
        lifecycleScope.launch {
            playerViewModel.startTimer(minutes)
        }
        // Minutes to milliseconds, for example 15 gives 15 * 60 * 1000 = 900000.
        val mills = minutes * 60 * 1000L
        startSleepTimer(mills)
    }

    override fun clearTrack() {
        // Listener callbacks can arrive after the fragment is detached, so they are ignored then.
        if (isAdded) {
            AppLogger.log("Timber: audioplayer simple fragment: clearing current track")
            trackViewModel.clearCurrentTrack()
        }
    }

    override fun onMetadataUpdate(metadata: List<String>?) {
        if(isAdded) {
            AppLogger.log("Timber: audioplayer simple fragment: new track found")
            trackViewModel.onNewTrackFound(metadata)
        }
    }
    
    /**
     * Ticks once per second, writing the formatted remaining time into the label, and hides the
     * label when it finishes.
     */
    private class SleepTimer(
        private val binding: AudioPlayerSimpleBinding,
        millis: Long
    ) : CountDownTimer(millis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
           binding.tvSleepTimer.text = TextSanitizer.getInstance().formatTime(millisUntilFinished)
        }

        override fun onFinish() {
            binding.tvSleepTimer.visibility = View.GONE
        }

    }

    companion object
}
