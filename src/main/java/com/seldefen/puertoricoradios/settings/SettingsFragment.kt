/*
 * Runs the settings screen, where each row starts an action: the battery-optimization status and
 * dialog, the sleep timer, the alarm dialog, rating, the consent form and the privacy and terms
 * links. The player view model is kept by the activity, so a sleep timer started here reaches the
 * same player, while a local SleepCountdown only drives the on-screen countdown. Preferences are
 * loaded in onViewCreated, and onResume reads them to restart the countdown from the stored timer
 * value; onPause cancels only the local countdown. The binding exists only between onCreateView
 * and onDestroyView, and most helpers check _binding so that late callbacks leave the views alone.
 */
package com.seldefen.puertoricoradios.settings

import advertising.AdManager
import alarm.AlarmDialogFragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.player.ui.AudioPlayerFragment
import app.player.ui.AudioPlayerViewModel
import binding.SettingsFragmentBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import consent.ConsentManager
import core.AppComponent
import dialogs.BatteryOptimizationDialog
import dialogs.RatePromptDialog
import dialogs.SimpleTextDialog
import dialogs.SleepTimerDialog
import kotlinx.coroutines.launch
import logging.AppLogger
import java.lang.ref.WeakReference
import kotlin.random.Random
import ui.AlarmActions
import viewmodel.SettingsViewModel

class SettingsFragment : Fragment(), AlarmActions.AlarmActionListener, SleepTimerDialog.Listener {

    /**
     * Null until onViewCreated loads it; onResume runs after that, so it is normally set there
     * unless the activity was missing.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Only drives the visible countdown; the playback timer itself lives in the view model.
     */
    private var sleepTimer: CountDownTimer? = null

    private var _binding: SettingsFragmentBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so callbacks that may run late
     * use _binding instead.
     */
    private val binding: SettingsFragmentBinding
        get() = _binding!!

    // Shared with the activity so the player state is the same on every screen.
    private val viewModel: AudioPlayerViewModel by createViewModelLazy(
        AudioPlayerViewModel::class,
        ViewModelStoreSupplier(this),
        factoryProducer = { AppComponent.getInstance().audioPlayerViewModelFactory(context) }
    )

    /**
     * Required by SleepTimerDialog.Listener; dismissing the dialog needs no action here.
     */
    override fun onDialogDismissed() {
    }

    /**
     * Starts the view model timer in a coroutine and the on-screen countdown right away. For
     * example, 15 minutes becomes 15 * 60 * 1000 = 900,000 ms.
     */
    override fun onTimeSelected(minutes: Int) {
        AppLogger.log("Timber: Settingsfragment: sleep timer selected")
        lifecycleScope.launch {
            viewModel.startTimer(minutes)
        }
        startSleepTimer(minutes * 60 * 1000L)
    }

    private fun showAlarmDialog() {
        val alarmDialogFragment = AlarmDialogFragment()
        alarmDialogFragment.show(childFragmentManager, "ALARM_DIALOG")
    }

    /**
     * Stops both the local countdown and the view model timer, then restores the idle label; view
     * changes are skipped once the view is gone.
     */
    private fun cancelSleepTimer() {
        AppLogger.log("Timber: Settingsfragment: sleep timer cancelled")
        sleepTimer?.cancel()
        lifecycleScope.launch {
            viewModel.cancelTimer()
        }
        _binding?.apply {
            tvSleepTimerAction.text = getString(R.string.setTimer)
            tvSleepTimerCountdown.visibility = View.GONE
        }
    }

    /**
     * If the app is exempt from battery optimizations, the row shows the "optimized" text and
     * icon; otherwise it shows the problem icon and offers help with audio problems. Each branch
     * logs its own analytics event.
     */
    private fun updateBatteryStatus() {
        _binding?.let { binding ->

            val powerManager = context?.applicationContext
                ?.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isIgnoringBatteryOptimizations(context?.applicationContext?.packageName)) {
                context?.let { FirebaseAnalytics.getInstance(it).logEvent("settings_battery_optimized", null) }
                binding.tvBatteryStatus.text = getString(R.string.battery_optimized)
                binding.ivBatteryStatus.setImageResource(R.drawable.ic_battery)
                binding.tvBatteryAction.text = getString(R.string.battery_optimization_change)

            } else {
                context?.let { FirebaseAnalytics.getInstance(it).logEvent("settings_battery_not_optmized", null) }
                binding.tvBatteryStatus.text = getString(R.string.battery_not_optimized)
                binding.ivBatteryStatus.setImageResource(R.drawable.ic_problem)
                binding.tvBatteryAction.text = getString(R.string.audioProblems)
            }
        } ?: return
    }

    /**
     * Builds text such as "2.3.1 - L5": the installed version name plus the stored launch count,
     * which defaults to 1. The version falls back to "0.0.0" when the package lookup fails or no
     * activity is attached.
     */
    private val versionLabel: String
        get() {
            val appContext = activity?.applicationContext
            val appVersionName: String = if (appContext != null) {
                try {
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    AppLogger.logError(e)
                    "0.0.0"
                }
            } else {
                "0.0.0"
            }

            val launchCounter =
                preferences?.getInt(activity?.applicationContext?.getString(R.string.sharedpref_key_launch_counter_key), 1)

            return "$appVersionName - L$launchCounter"
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppLogger.log("Timber: Settingsfragment: create view")
        context?.let { FirebaseAnalytics.getInstance(it).logEvent("opened_settings_screen", null) }
        // Gets or creates the SettingsViewModel scoped to this fragment; the returned instance is
        // not kept.
        ViewModelProvider(this)[SettingsViewModel::class.java]
        // Puts a new AudioPlayerFragment into the activity's lAudioPlayer container each time this
        // view is created, replacing any earlier one.
        activity?.let {
            val playerFragment = AudioPlayerFragment()
            it.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.lAudioPlayer,
                    playerFragment,
                    "AUDIO_PLAYER_FRAGMENT"
                )
                .commit()
        }
        _binding = SettingsFragmentBinding.inflate(inflater, container, false)
        binding.btnBack.setOnClickListener {
            navigateUp()
        }
        return binding.root
    }

    override fun onDestroyView() {
        AppLogger.log("Timber: Settingsfragment: destroying view")
        // Cleared first so that no later callback touches views of the destroyed layout.
        _binding = null
        ConsentManager.get(WeakReference(activity)).release()
        super.onDestroyView()
    }

    override fun onPause() {
        AppLogger.log("Timber: Settingsfragment: pausing")
        // Cancels only the on-screen countdown; the view model timer keeps running, and onResume
        // starts the display again.
        sleepTimer?.cancel()
        super.onPause()
    }

    override fun onResume() {
        AppLogger.log("Timber: Settingsfragment: resuming")
        AdManager.getInstance().reloadBanner(WeakReference(activity))
        preferences?.let {
            // The stored value is in seconds. For example, 600 becomes 600,000 ms. A stored 0
            // makes the countdown finish at once, and onFinish restores the idle label.
            val timer = (it.getInt(
                getString(R.string.sharedpref_key_timer),
                0
            ) * 1000).toLong()
            startSleepTimer(timer)
        }
        // Checked again on every resume, so a change made in system settings shows when the user
        // returns.
        updateBatteryStatus()
        super.onResume()
    }

    private fun navigateUp() {
        findNavController().navigateUp()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before onResume reads the timer and before versionLabel reads the launch
        // counter.
        preferences = activity?.getSharedPreferences(activity?.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
        val radioVersion: String = preferences?.getString(activity?.getString(R.string.sharedpref_key_radio_version), "1") ?: "1"
        updateVersionText(radioVersion)
        // Each row first reports the click to AlarmActions with this fragment as listener, then
        // runs its own action.
        binding.clAudioProblems.setOnClickListener {
            AlarmActions.handleClick(binding.clAudioProblems, this)
            showBatteryOptimizationDialog()
        }
        binding.clSleepTimer.setOnClickListener {
            AlarmActions.handleClick(binding.clSleepTimer, this)
            onSleepTimerButtonClick()
        }
        binding.clAlarm.setOnClickListener {
            AlarmActions.handleClick(binding.clAlarm, this)
            showAlarmDialog()
        }
        binding.clRate.setOnClickListener {
            AlarmActions.handleClick(binding.clRate, this)
            rateApp()
        }
        binding.clGDPR.setOnClickListener {
            AlarmActions.handleClick(binding.clGDPR, this)
            ConsentManager.get(WeakReference(activity)).showForm()
        }
        binding.clPrivacyPolicy.setOnClickListener {
            AlarmActions.handleClick(binding.clPrivacyPolicy, this)
            openPrivacyPolicy()
        }
        binding.clTermsAndServices.setOnClickListener {
            AlarmActions.handleClick(binding.clTermsAndServices, this)
            openTerms()
        }

        updateBatteryStatus()

        // Offer the rating prompt on about one in three visits.
        activity?.let {
            // nextInt(3) returns 0, 1 or 2, and only 0 shows the prompt.
            val randomValue = Random.nextInt(3)
            if (randomValue == 0) {
                RatePromptDialog().show(it)
            }
        }
    }

    private fun updateVersionText(radioVersion: String) {
        AppLogger.log("Timber: Settingsfragment: update version text")
        // The format string takes the version label first and the radio version second.
        binding.tvVersion.text = String.format(
            getString(R.string.version),
            versionLabel,
            radioVersion
        )
    }

    private fun rateApp() {
        AppLogger.log("Timber: Settingsfragment: rate app clicked")
        context?.let { FirebaseAnalytics.getInstance(it).logEvent("settings_rate_dialog_shown", null) }
        val packageName = getString(R.string.packageName)
        // Tries the store app's market link first; if no app can handle it, the web store page is
        // opened instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    private fun openPrivacyPolicy() {
        AppLogger.log("Timber: Settingsfragment: read privacy policy clicked")
        val url = getString(R.string.privacyUrl)
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(url)
        context?.let { FirebaseAnalytics.getInstance(it).logEvent("settings_privacy_policy_shown", null) }
        startActivity(browserIntent)
    }

    private fun openTerms() {
        AppLogger.log("Timber: Settingsfragment: read terms clicked")
        val url = getString(R.string.termsUrl)
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(url)
        context?.let { FirebaseAnalytics.getInstance(it).logEvent("settings_terms_shown", null) }
        startActivity(browserIntent)
    }

    private fun showBatteryOptimizationDialog() {
        context?.let { FirebaseAnalytics.getInstance(it).logEvent("settings_battery_dialog_shown", null) }
        val batteryDialog = BatteryOptimizationDialog()
        batteryDialog.show(childFragmentManager, "BatteryOptimizationDialog")
    }

    private fun showSleepTimerDialog() {
        // A null status counts as not playing, so the user gets an explanation instead of the
        // timer picker.
        if (viewModel.playerStatus.value != PlaybackState.BUFFERING && viewModel.playerStatus.value != PlaybackState.PLAYING) {
            val dialog = SimpleTextDialog(getString(R.string.setTimer), getString(R.string.play_audio_first))
            dialog.show(childFragmentManager, "SimpleTextDialog")
        } else {
            val sleepTimerDialog = SleepTimerDialog(this)
            sleepTimerDialog.show(childFragmentManager, "SleepTimerDialog")
        }
    }

    private fun onSleepTimerButtonClick() {
        _binding?.let {
            // The countdown's visibility serves as the "timer running" flag: when it is visible a
            // tap cancels the timer, otherwise the picker opens.
            if (it.tvSleepTimerCountdown.visibility == View.VISIBLE) {
                cancelSleepTimer()
            } else {
                context?.let { ctx -> FirebaseAnalytics.getInstance(ctx).logEvent("settings_timer_dialog_shown", null) }
                showSleepTimerDialog()
            }
        } ?: return
    }

    /**
     * Does nothing once the view is gone; otherwise it switches the label to cancel and starts a
     * countdown that ticks every second, kept in sleepTimer so it can be cancelled later.
     */
    private fun startSleepTimer(millis: Long) {
        AppLogger.log("Timber: Settingsfragment: sleep timer started")
        _binding?.let { binding ->
            binding.tvSleepTimerAction.text = getString(R.string.cancel)
            binding.tvSleepTimerCountdown.visibility = View.VISIBLE
            SleepCountdown(
                binding,
                this,
                millis
            ).also { sleepTimer = it }.start()
        }
    }
}
