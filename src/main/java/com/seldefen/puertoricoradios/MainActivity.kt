/*
 * Hosts the app's navigation graph and ties advertising to app state. onCreate registers the
 * activity with the ad manager, starts ad SDK setup on a coroutine and inflates the layout. It
 * then sets up navigation, launch-count handling, an audio notification channel and the banner.
 * Banner and interstitial reloads are driven by LiveData: the player's online state, a reload
 * event, and remote-config optimization strings, compared against remembered values so that only
 * changes trigger reloads. onDestroy reverses this by releasing the ad manager, removing fragments
 * and detaching each observer it added.
 */
package com.seldefen.puertoricoradios

import advertising.AdManager
import advertising.BannerFragment
import android.app.NotificationManager
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.applovin.sdk.AppLovinSdk
import com.seldefen.puertoricoradios.network.RemoteConfig
import com.seldefen.puertoricoradios.radios.RadioNavigation
import com.seldefen.puertoricoradios.radios.RadiosBaseFragmentDirections
import core.AppComponent
import kotlinx.coroutines.launch
import logging.AppLogger
import app.main.MainViewModel
import player.PlayerState
import settings.SettingsNavigation
import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity() {

    /**
     * Created lazily by viewModels() on first access, using the factory from the app component
     * built with the application context.
     */
    private val viewModel: MainViewModel by viewModels {
        AppComponent.getInstance().provideViewModelFactory(this.applicationContext)
    }

    private var navHostFragment: NavHostFragment? = null
    private var navController: NavController? = null

    /**
     * Last online state seen; because it starts as true, a first emission of true causes no reload
     * while a first false does.
     */
    private var isOnline = true

    /**
     * Remote-config values captured in setupBanner; an observed value equal to the stored one
     * counts as unchanged.
     */
    private var lastInterstitialValue = ""
    private var lastBannerValue = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passed as a WeakReference so the manager does not keep the activity reachable; paired
        // with unregisterActivity in onDestroy.
        AdManager.getInstance().registerActivity(WeakReference(this))
        // Ad SDK configuration is suspending and runs on the lifecycle scope, so it may still be
        // in progress when the lines below execute.
        lifecycleScope.launch {
            viewModel.configureMobileAdsSdk(applicationContext)
        }
        viewModel.initializeComponents()
        AppLogger.log("Timber: MainActivity: Creating")
        // Must precede setupNavigation and setupBanner, which look up the nav host fragment and
        // the banner container in this layout.
        setContentView(R.layout.activity_main)

        setupNavigation()
        val testDeviceIds = listOf("00000000-0000-0000-0000-000000000001", "00000000-0000-0000-0000-000000000002")
        val configuration = AppLovinSdk.getInstance(applicationContext).getSettings()
        configuration.setTestDeviceAdvertisingIds(testDeviceIds)
        checkLaunchCounter()
        createChannelForAudio()
        setupBanner()
    }

    private fun checkLaunchCounter() {
        AppLogger.log("Timber: MainActivity: checking launch counter")
        // The increment runs asynchronously; its result reaches the observer below through
        // launchCounter.
        lifecycleScope.launch {
            val launchCounterSharedPrefsKey = getString(R.string.sharedpref_key_launch_counter_key)
            viewModel.incrementLaunchCounter(launchCounterSharedPrefsKey)
        }
        // A counter value of 0 is treated as a first launch, so the Room database is seeded and an
        // interstitial is preloaded.
        viewModel.launchCounter.observe(this) { valueOfLaunchCounterInSharedPrefs ->
            if (valueOfLaunchCounterInSharedPrefs == 0) {
                viewModel.initializeRoomDbForFirstUse()
                AdManager.getInstance().reloadInterstitial(WeakReference(applicationContext))
            }
        }
        // Only true emissions trigger a reload; false is ignored.
        PlayerState.getInstance().reloadAdsEvent.observe(this) {
            if (it)
                lifecycleScope.launch {
                    viewModel.reloadAds()
                }
        }
    }

    private fun createChannelForAudio() {
        viewModel.createChannel(
            getSystemService(NotificationManager::class.java),
            getString(R.string.current_audio_channel_id),
            getString(R.string.currently_playing)
        )
    }

    private fun setupBanner() {
        val bannerFragment = BannerFragment()
        supportFragmentManager.beginTransaction().replace(R.id.bannerFragment, bannerFragment, "BANNER_FRAGMENT")
            .commit()
        // The manager is initialized with the fragment instance just committed, so banner reloads
        // target that fragment.
        AdManager.getInstance().init(WeakReference(applicationContext), bannerFragment)
        // Example: cached true and an emitted false reload both ad types once and store false; a
        // repeated false then does nothing.
        PlayerState.getInstance().onlineState.observe(this) {
            if (it != this@MainActivity.isOnline) {
                this@MainActivity.isOnline = it
                AdManager.getInstance().let { adManager ->
                    adManager.reloadBanner(WeakReference(applicationContext))
                    adManager.reloadInterstitial(WeakReference(applicationContext))
                }
            }
        }
        RemoteConfig.getInstance().let {
            // toString on a null value gives the text "null", so the first comparison may be
            // against that text rather than an empty string.
            lastInterstitialValue = it.interstitialAdOptimizationData.value.toString()
            lastBannerValue = it.bannerAdOptimizationData.value.toString()
            // Blank values are skipped; the stored value is not updated here, so each emission
            // that differs from the startup value triggers a reload.
            it.interstitialAdOptimizationData.observe(this) { value ->
                if (value.isNotBlank() && lastInterstitialValue != value) AdManager.getInstance().reloadInterstitial(
                    WeakReference(applicationContext)
                )
            }
            it.bannerAdOptimizationData.observe(this) { value ->
                if (value.isNotBlank() && lastBannerValue != value) AdManager.getInstance().reloadBanner(
                    WeakReference(applicationContext)
                )
            }
        }
    }

    private fun setupNavigation() {
        AppLogger.log("Timber: MainActivity: setting up navigation")
        // The cast throws if the container holds no NavHostFragment, so this relies on
        // setContentView having run.
        val hostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navHostFragment = hostFragment
        navController = hostFragment.navController
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default up handling when there is no controller or nothing to pop.
        return navController?.navigateUp() == true || super.onSupportNavigateUp()
    }

    @Suppress("UNUSED")
    fun navigateToDetail() {
        AppLogger.log("Timber: MainActivity: navigating to detail screen")
        try {
            // From settings, SettingsNavigation's action is used, and from any other destination
            // the radios action. An exception from navigate is logged instead of crashing.
            val action = when (navController?.currentDestination?.id) {
                R.id.settingsFragment -> SettingsNavigation.actionToRadioDetails()
                else -> RadiosBaseFragmentDirections.actionToRadioDetails()
            }

            navController?.navigate(action)
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }

    @Suppress("UNUSED")
    fun navigateToSettings() {
        AppLogger.log("Timber: MainActivity: navigating to settings screen")
        try {
            // From the details screen RadioNavigation's action is used; elsewhere the radios
            // action is used.
            val action = when (navController?.currentDestination?.id) {
                R.id.radioDetailsFragment -> RadioNavigation.actionToSettings()
                else -> RadiosBaseFragmentDirections.actionToSettings()
            }
            navController?.navigate(action)
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }

    override fun onBackPressed() {
        AppLogger.log("Timber: MainActivity: back pressed")
        // Finish with a transition only when neither the navigation host nor the activity has back stack entries
        val isLastFragment =
            isTaskRoot && supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.backStackEntryCount == 0
        // Example: a task root whose nav host and activity back stacks are both empty finishes
        // with a transition. Without a primary navigation fragment the null count is not 0, so
        // default handling applies.
        if (isLastFragment && (supportFragmentManager.backStackEntryCount == 0)) finishAfterTransition()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        AppLogger.log("Timber: MainActivity: destroying")
        // Reverses the registration and initialization done in onCreate and setupBanner.
        AdManager.getInstance().let {
            it.unregisterActivity()
            it.release()
        }
        supportFragmentManager.fragments.forEach {
            if (it != null) try {
                // Uses commitAllowingStateLoss because onDestroy can run after state is saved;
                // each failure is logged, so the remaining fragments are still removed.
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            } catch (e: Exception) {
                AppLogger.logError(e)
            }
        }
        // Each observe call made with this activity as owner is matched by a removal here.
        PlayerState.getInstance().reloadAdsEvent.removeObservers(this)
        PlayerState.getInstance().onlineState.removeObservers(this)
        RemoteConfig.getInstance().interstitialAdOptimizationData.removeObservers(this)
        RemoteConfig.getInstance().bannerAdOptimizationData.removeObservers(this)
        viewModel.launchCounter.removeObservers(this)
        navHostFragment = null
        super.onDestroy()
    }
}
