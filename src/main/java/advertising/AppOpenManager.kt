/*
 * Shows an app open ad when an activity starts, but only after enough launches, when remote config
 * allows it and a random draw hits. Constructing it registers it for the application's activity
 * lifecycle callbacks, which keep currentActivity up to date. fetchAd loads one ad and stamps
 * loadTime; showAdIfAvailable shows it if it is under four hours old and none is showing,
 * otherwise it asks for a fetch. Dismissal clears the ad and fetches the next, so the first
 * qualifying start usually only loads an ad and a later start shows it.
 */
package advertising

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.seldefen.puertoricoradios.MainApplication
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.network.RemoteConfig
import java.util.Date
import kotlin.random.Random
import timber.log.Timber

/**
 * Controlegroep: een appopen ad bij het openen van de app.
 */
class AppOpenManager(private val myApplication: MainApplication) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Set on start and resume, and set to null when any activity is destroyed, whichever one it
     * is.
     */
    private var currentActivity: Activity? = null
    private var appOpenAd: AppOpenAd? = null

    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null

    /**
     * Turns true only once the SDK reports the ad on screen, and false again on dismissal.
     */
    private var showing = false

    /**
     * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
     */
    private var loadTime: Long = 0

    /**
     * Constructor.
     */
    init {
        Timber.d("Timber: advertising: Initializing app open manager")
        myApplication.registerActivityLifecycleCallbacks(this)
    }

    private fun createAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    private fun isAdAvailable(): Boolean {
        return appOpenAd != null && wasLoadedWithinFourHours()
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    private fun showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!showing && isAdAvailable()) {
            Timber.d("Timber: AppOpenAd: Will show ad.")
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null
                        showing = false
                        fetchAd()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
                    override fun onAdShowedFullScreenContent() {
                        showing = true
                    }
                }
            appOpenAd?.setFullScreenContentCallback(fullScreenContentCallback)
            val activity = currentActivity
            // With no current activity the ad is kept and can be shown on a later start.
            if (activity != null) {
                appOpenAd!!.show(activity)
            }
        } else {
            Timber.d("Timber: AppOpenAd: Can not show ad.")
            // fetchAd returns at once if an unexpired ad is already held, for example while one is
            // showing.
            fetchAd()
        }
    }

    private fun wasLoadedWithinFourHours(): Boolean {
        val dateDifference = (Date().time) - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        // 4 × 3,600,000 = 14,400,000 ms; an ad loaded 14,399,999 ms ago still counts, one loaded
        // exactly four hours ago does not.
        return dateDifference < (numMilliSecondsPerHour * 4)
    }

    /**
     * Request an ad.
     */
    fun fetchAd() {
        Timber.d("Timber: advertising: app open: fetching ad")
        // have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return
        }
        // Each fetch replaces the callback; a successful load stores the ad and its time, a
        // failure leaves appOpenAd as it was.
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                loadTime = (Date()).time
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {}
        }
        val request = createAdRequest()
        AppOpenAd.load(
            myApplication,
            myApplication.applicationContext.getString(R.string.app_open_controlegroep),
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadCallback!!
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * ActivityLifecycleCallback methods.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity

        // Only show the ad when needed.
        try {
            val sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.sharedpref_filename),
                Context.MODE_PRIVATE
            )
            // A missing counter reads as 1, so it is skipped; the counter is only read here.
            val launchCount = sharedPref.getInt(
                activity.applicationContext
                    ?.getString(R.string.sharedpref_key_launch_counter_key), 1
            )
            if (launchCount < 4) {
                Timber.d("Timber: AppOpenAd: not enough launches, skipping")
                return
            }
            val remoteConfig = RemoteConfig.getInstance()
            val showAppOpen = remoteConfig.showAdOpen
            val chance = remoteConfig.appOpenChance.toInt()
            // With chance 5, bucket is 0 to 4, so about one start in five qualifies; a chance of
            // zero or less throws and the catch below skips the ad.
            val bucket: Int = Random.nextInt(chance) // one in `chance` launches hits 0
            // Both must hold; showAdOpen is compared as the exact string 1.
            if (bucket == 0 && showAppOpen == "1") {
                Timber.d("Timber: AppOpenAd: showing ad if available")
                showAdIfAvailable()
            }
        } catch (e: Exception) {
            // Don't show.
        }
    }

    override fun onActivityStopped(activity: Activity) {}
}
