/*
 * Loads up to three tiers of Ad Manager interstitials (H, M and L) and shows the highest tier that
 * has loaded. loadIfNeeded guards against overlapping rounds with a busy flag, then calls
 * completeAdIds to choose ad unit ids from a remote-config strategy and requests each tier.
 * AdLoadCallback writes each tier's outcome and ad object back into this instance. show picks H
 * first, then M, then L, attaches a full-screen callback that forwards events to the listener, and
 * starts the next load round. The public calls and the SDK callbacks share these plain mutable
 * fields.
 */
package advertising

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.network.RemoteConfig
import java.lang.ref.WeakReference
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class Interstitial(
    private val scope: CoroutineScope?
) {

    interface InterstitialListener {
        fun onDismissed()
        fun onShown()
    }

    /**
     * Holds the loaded ad for each tier; AdLoadCallback sets these and clearAds nulls them.
     */
    private var INTERSTITIAL_HIGH_F: AdManagerInterstitialAd? = null
    private var INTERSTITIAL_MEDIUM_F: AdManagerInterstitialAd? = null
    private var INTERSTITIAL_LOW_F: AdManagerInterstitialAd? = null
    /**
     * Tier status: 0 while loading, 1 when loaded, -1 when the load failed or the tier was ruled
     * out by the strategy.
     */
    private var INTERSTITIAL_HIGH_S = 0
    private var INTERSTITIAL_MEDIUM_S = 0
    private var INTERSTITIAL_LOW_S = 0
    /**
     * Becomes true as soon as any tier loads. show refuses to display an ad until then.
     */
    private var INTERSTITIAL_AD_READY = false
    /**
     * Blocks a new load round while one is running. It is cleared after an ad is shown or once all
     * three tiers have failed.
     */
    private var INTERSTITIAL_LOAD_BUSY = false
    /**
     * Set once an ad has actually shown full-screen; only after that can shouldSkipShow skip a
     * show.
     */
    private var FIRST_AD_PROFILE = false
    private var ANALYTICS: FirebaseAnalytics? = null
    private var contextRef = WeakReference<Context>(null)
    /**
     * Filled by completeAdIds before each round. A blank id means the tier is never requested.
     */
    private var INTERSTITIAL_HIGH_ID = ""
    private var INTERSTITIAL_MEDIUM_ID = ""
    private var INTERSTITIAL_LOW_ID = ""

    private var listener: InterstitialListener? = null

    /**
     * Load the interstitial ad.
     */
    private suspend fun loadInterstitial(context: Context, adId: String, adType: String) {
        // A blank id leaves the tier's status untouched, so any -1 set earlier by completeAdIds
        // stays in place.
        if (adId.isBlank()) {
            return
        }
        if (adType == "H") {
            Timber.d("Timber: advertising: interstitial: loading high")
            // Resets the tier to pending before the request, so a status of 1 from the previous
            // round cannot be mistaken for a fresh load.
            INTERSTITIAL_HIGH_S = 0
        } else if (adType == "M") {
            Timber.d("Timber: advertising: interstitial: loading medium")
            INTERSTITIAL_MEDIUM_S = 0
        } else {
            Timber.d("Timber: advertising: interstitial: loading low")
            INTERSTITIAL_LOW_S = 0
        }
        // The caller runs on Dispatchers.Default, but the load request itself is issued on the
        // main thread. Its result arrives later through the tier's callback.
        withContext(Dispatchers.Main) {
            AdManagerInterstitialAd.load(
                context,
                adId,
                AdManager.getInstance().createAdRequest(),
                newLoadCallback(adType)
            )
        }
    }

    fun setListener(listener: InterstitialListener) {
        this.listener = listener
    }

    /**
     * Tier statuses are left as they are; INTERSTITIAL_AD_READY being false is what stops show
     * until the next load.
     */
    fun clearAds() {
        INTERSTITIAL_AD_READY = false
        INTERSTITIAL_HIGH_F = null
        INTERSTITIAL_MEDIUM_F = null
        INTERSTITIAL_LOW_F = null
    }

    fun clearListener() {
        this.listener = null
    }

    /** Show the interstitial if possible. */
    fun show(weakActivity: WeakReference<Activity>) {
        // If a round is already in progress, forceReload returns at once because of the busy
        // check.
        if (!INTERSTITIAL_AD_READY) {
            Timber.d("Timber: advertising: interstitial: not ready at showtime, reloading")
            forceReload(WeakReference(weakActivity.get()?.applicationContext))
            return
        }
        if (shouldSkipShow()) {
            Timber.d("Timber: advertising: interstitial: skipping show")
            return
        }
        val interstitialToShow: AdManagerInterstitialAd?
        if (INTERSTITIAL_HIGH_S == 1) {
            Timber.d("Timber: advertising: interstitial: showing H")
            interstitialToShow = INTERSTITIAL_HIGH_F
        } else if (INTERSTITIAL_MEDIUM_S == 1) {
            Timber.d("Timber: advertising: interstitial: showing M")
            interstitialToShow = INTERSTITIAL_MEDIUM_F
        } else if (INTERSTITIAL_LOW_S == 1) {
            Timber.d("Timber: advertising: interstitial: showing L")
            interstitialToShow = INTERSTITIAL_LOW_F
        } else {
            interstitialToShow = null
        }
        weakActivity.get()?.let {
            interstitialToShow?.let { interstitial ->
                interstitial.fullScreenContentCallback = createCallback()
                interstitial.show(it)
                // Clearing the busy flag here lets the loadIfNeeded call just below start a new
                // round.
                INTERSTITIAL_LOAD_BUSY = false
            }
            // A fresh round starts after every show attempt that has a live activity, including
            // when no tier was available.
            loadIfNeeded(WeakReference(it.applicationContext))
        }
    }

    fun forceReload(weakContext: WeakReference<Context>) {
        Timber.d("Timber: advertising: interstitial: forcing reload")
        loadIfNeeded(weakContext)
    }

    /** Load the interstitials unless a load is already in progress. */
    fun loadIfNeeded(weakContext: WeakReference<Context>) {
        if (INTERSTITIAL_LOAD_BUSY) {
            return
        } else {
            INTERSTITIAL_LOAD_BUSY = true
        }
        // Marks the instance not ready until a callback reports a loaded tier.
        INTERSTITIAL_AD_READY = false
        weakContext.get()?.let { context ->
            scope?.launch {
                withContext(Dispatchers.Default) {
                    Timber.d("Timber: advertising: loading interstitial")
                    if (ANALYTICS == null) {
                        ANALYTICS = FirebaseAnalytics.getInstance(context)
                    }
                    completeAdIds(context)
                    // Each call returns as soon as its request is issued, so the three callbacks
                    // can arrive in any order.
                    loadInterstitial(context, INTERSTITIAL_HIGH_ID, "H")
                    loadInterstitial(context, INTERSTITIAL_MEDIUM_ID, "M")
                    loadInterstitial(context, INTERSTITIAL_LOW_ID, "L")
                }
            }
        }
    }

    /**
     * Determine if this show should be skipped.
     *
     * @return TRUE if an ad was already shown and the random draw hits zero
     */
    private fun shouldSkipShow(): Boolean {
        // Default used when the configured chance can't be parsed
        var interstitialChance = 3
        // If the configured value cannot be parsed as a number, the default of 3 is kept.
        try { interstitialChance = RemoteConfig.getInstance().interstitialChance.toInt() } catch (e: java.lang.Exception) { /* Ignored */ }
        // Never skips before the first ad has shown. After that, with a chance of 3, nextInt(3)
        // returns 0 on about one show in three.
        return FIRST_AD_PROFILE && Random.nextInt(interstitialChance) == 0
    }

    private fun completeAdIds(context: Context) {
        val optimizationStrategy: String? = RemoteConfig.getInstance().interstitialAdOptimizationData.value
        Timber.d("Timber: advertising: interstitial: completing ids with strategy: %s", optimizationStrategy)
        /* Google strategy assigned by default */
        INTERSTITIAL_HIGH_ID = ""
        INTERSTITIAL_MEDIUM_ID = ""
        INTERSTITIAL_LOW_ID = ""
        var highId: String
        var mediumId: String
        var lowId: String
        // "0" requests only the L tier, "1" uses one set of three ids, and any other value,
        // including null, uses the default set.
        when (optimizationStrategy) {
            "0" -> {
                highId = ""
                mediumId = ""
                lowId = context.getString(R.string.interstitial_controlegroep)
                // H and M are marked failed up front because their blank ids mean they are never
                // loaded. The all-failed check in onAdFailedToLoad then depends only on the L
                // tier's result.
                INTERSTITIAL_HIGH_S = -1
                INTERSTITIAL_MEDIUM_S = -1
            }
            "1" -> {
                highId = context.getString(R.string.interstitial_manueel_high)
                mediumId = context.getString(R.string.interstitial_manueel_medium)
                lowId = context.getString(R.string.interstitial_manueel_low)
            }
            else -> {
                highId = context.getString(R.string.interstitial_google_high)
                mediumId = context.getString(R.string.interstitial_google_medium)
                lowId = context.getString(R.string.interstitial_google_low)
            }
        }
        INTERSTITIAL_HIGH_ID = highId
        INTERSTITIAL_MEDIUM_ID = mediumId
        INTERSTITIAL_LOW_ID = lowId
    }

    /**
     * Keeps a reference to the owning instance so it can write that instance's private tier fields
     * directly.
     */
    private class AdLoadCallback internal constructor(
        private val adType: String, private val interstitial: Interstitial) :
        AdManagerInterstitialAdLoadCallback() {

        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            Timber.d("Timber: advertising: interstitial: %s: loaded", adType)
            interstitial.INTERSTITIAL_AD_READY = true
            if (adType == "H") {
                interstitial.INTERSTITIAL_HIGH_S = 1
                interstitial.INTERSTITIAL_HIGH_F = interstitialAd
            } else if (adType == "M") {
                interstitial.INTERSTITIAL_MEDIUM_S = 1
                interstitial.INTERSTITIAL_MEDIUM_F = interstitialAd
            } else {
                interstitial.INTERSTITIAL_LOW_S = 1
                interstitial.INTERSTITIAL_LOW_F = interstitialAd
            }
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            Timber.d(
                "Timber: advertising: interstitial: load error for category %s: %s",
                adType,
                ("code " + adError.code + ": " + adError.message)
            )
            if (adType == "H") {
                interstitial.INTERSTITIAL_HIGH_S = -1
            } else if (adType == "M") {
                interstitial.INTERSTITIAL_MEDIUM_S = -1
            } else {
                interstitial.INTERSTITIAL_LOW_S = -1
            }
            // Only when every tier has failed are the busy and ready flags reset, which lets the
            // next loadIfNeeded retry. If any tier loaded, the busy flag stays set until show.
            if (interstitial.INTERSTITIAL_HIGH_S == -1 && interstitial.INTERSTITIAL_MEDIUM_S == -1 && interstitial.INTERSTITIAL_LOW_S == -1) {
                interstitial.INTERSTITIAL_LOAD_BUSY = false
                interstitial.INTERSTITIAL_AD_READY = false
            }
        }
    }

    private fun newLoadCallback(adType: String): AdLoadCallback {
        return AdLoadCallback(adType, this)
    }

    private fun createCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                Timber.d("Timber: advertising: interstitial: dismissed")
                listener?.onDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.d("Timber: advertising: interstitial: failed to show")
                // A failed show is reported as a dismissal, so the listener resumes its flow
                // either way.
                listener?.onDismissed()
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("Timber: advertising: interstitial: showing full screen content")
                listener?.onShown()
                // From the first ad shown onward, shouldSkipShow may randomly skip later shows.
                FIRST_AD_PROFILE = true
            }

        }
    }

}
