/*
 * Loads a banner ad at three floors: high, medium and low. Each floor has its own AdView and unit
 * id, and the best one that loaded goes to a weakly held listener. loadIfNeeded runs a round on
 * the main thread: it creates and sizes the views, fills unit ids from remote config, reports a
 * placeholder height, then requests every floor that has an id. Each AdView's listener records a
 * result for its floor and calls showLoaded, which shows the highest loaded floor and recomputes
 * the loading flag that gates the next round. release destroys the views, and a later load builds
 * new ones.
 */
package advertising

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.network.RemoteConfig
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger

/**
 * Both the listener and the context are held weakly; with a null scope, loadIfNeeded launches no
 * work.
 */
class BannerAd(private val scope: CoroutineScope?, private val listener: WeakReference<BannerAdListener>) {

    /**
     * Set once completeSizes has run and kept after release, so later rounds rely on the per-view
     * null checks to size new views.
     */
    private var sizesSet: Boolean = false
    /**
     * Guards loadIfNeeded against overlapping rounds: set at the start of a round and cleared by
     * updateProgress, by a failed loadAll or by forceReload.
     */
    private var loading = false
    /**
     * Read from remote config once per instance, so a later config change only affects a new
     * BannerAd.
     */
    private val adaptive = RemoteConfig.getInstance().bannerType == "ADAPTIVE"
    private var highView: AdView? = null
    private var mediumView: AdView? = null
    private var lowView: AdView? = null
    // Load state per floor: 0 = pending, 1 = loaded, -1 = failed
    private var highResult = 0
    private var mediumResult = 0
    private var lowResult = 0
    /**
     * Replaced on each loadIfNeeded that has a live context, and completeSizes reads screen
     * metrics from it.
     */
    private var context = WeakReference<Context>(null)
    /**
     * Left empty for floors the config group does not use; loadAll then marks such a floor failed
     * instead of requesting it.
     */
    private var highUnitId: String = ""
    private var mediumUnitId: String = ""
    private var lowUnitId: String = ""
    /**
     * Used as is unless adaptive, in which case completeSizes and showPlaceholder replace it.
     */
    private var adSize = AdSize.SMART_BANNER

    /**
     * onPlaceholderHeight gets a height in pixels before any request is sent; onAdReady can fire
     * more than once in a round, each time with the best view loaded so far.
     */
    interface BannerAdListener {
        fun onPlaceholderHeight(height: Int)
        fun onAdReady(adView: AdView)
    }

    /**
     * Gives the same size to each view that has none yet; a view that already has a size keeps it.
     */
    private fun completeSizes(context: Context) {
        if (sizesSet && highView?.adSize != null && mediumView?.adSize != null && lowView?.adSize != null) return
        AppLogger.log("Timber: advertising: banner: completing ad sizes")

        if (adaptive) {
            // The adaptive width is in dp: for example, 1080 pixels at density 2.625 gives 411.
            // Without a live stored context, the fallbacks 400 and 1.0 give 400.
            val screenWidth = this.context.get()?.resources?.displayMetrics?.widthPixels ?: 400
            val density = this.context.get()?.resources?.displayMetrics?.density ?: 1.0f
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (screenWidth / density).toInt())
        }
        if (highView?.adSize == null) {
            highView?.setAdSize(adSize)
        }
        if (mediumView?.adSize == null) {
            mediumView?.setAdSize(adSize)
        }
        if (lowView?.adSize == null) {
            lowView?.setAdSize(adSize)
        }
        sizesSet = true
    }

    /**
     * Picks unit ids by remote config group and gives them only to views without one, so a view
     * keeps the id it was first given.
     */
    private fun completeIds(context: Context) {
        if (sizesSet && highView?.adUnitId != null && mediumView?.adUnitId != null && lowView?.adUnitId != null) return
        AppLogger.log("Timber: advertising: banner: completing ids")

        // Group "0" uses only the low floor and marks high and medium failed. Group "1" and any
        // other value fill all three ids, each from a different set of string resources.
        when (RemoteConfig.getInstance().bannerAdOptimizationData.value) {
            "0" -> {
                lowUnitId = context.getString(R.string.banner_controlegroep)
                highResult = -1
                mediumResult = -1
            }
            "1" -> {
                highUnitId = context.getString(R.string.banner_manueel_high)
                mediumUnitId = context.getString(R.string.banner_manueel_medium)
                lowUnitId = context.getString(R.string.banner_manueel_low)
            }
            else -> {
                highUnitId = context.getString(R.string.banner_google_high)
                mediumUnitId = context.getString(R.string.banner_google_medium)
                lowUnitId = context.getString(R.string.banner_google_low)
            }
        }

        if (highView?.adUnitId == null) {
            highView?.adUnitId = highUnitId
        }
        if (mediumView?.adUnitId == null) {
            mediumView?.adUnitId = mediumUnitId
        }
        if (lowView?.adUnitId == null) {
            lowView?.adUnitId = lowUnitId
        }
    }

    /**
     * Creates only missing views, each with a listener tagged by its floor, so repeated rounds
     * reuse the same AdViews until release.
     */
    private fun createViews(context: Context) {
        if (highView == null) {
            AppLogger.log("Timber: advertising: banner: creating H")
            highView = AdView(context).apply {
                adListener = createListener("H")
            }
        }
        if (mediumView == null) {
            AppLogger.log("Timber: advertising: banner: creating M")
            mediumView = AdView(context).apply {
                adListener = createListener("M")
            }
        }
        if (lowView == null) {
            AppLogger.log("Timber: advertising: banner: creating L")
            lowView = AdView(context).apply {
                adListener = createListener("L")
            }
        }
    }

    /**
     * Afterwards a later loadIfNeeded creates new views, but the cleared listener reference means
     * no ad callback reaches a listener again.
     */
    fun release() {
        AppLogger.log("Timber: advertising: banner: releasing resources")
        highView?.destroy()
        highView = null
        mediumView?.destroy()
        mediumView = null
        lowView?.destroy()
        lowView = null
        listener.clear()
    }

    /**
     * The floor tag selects which result field a callback updates; both callbacks then run
     * showLoaded, so the shown ad and the loading flag follow the new state.
     */
    private fun createListener(floor: String): AdListener {
        return object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                val error = "${adError.code}: ${adError.message}"
                AppLogger.log("Timber: advertising: banner: failed to load %s %s", floor, "code $error")
                // Any tag other than "H" or "M" counts as the low floor here, while onAdLoaded
                // below matches "L" exactly.
                when (floor) {
                    "H" -> highResult = -1
                    "M" -> mediumResult = -1
                    else -> lowResult = -1
                }
                showLoaded()
            }

            override fun onAdLoaded() {
                when (floor) {
                    "H" -> {
                        AppLogger.log("Timber: advertising: banner: H loaded")
                        highResult = 1
                    }
                    "M" -> {
                        AppLogger.log("Timber: advertising: banner: M loaded")
                        mediumResult = 1
                    }
                    "L" -> {
                        AppLogger.log("Timber: advertising: banner: L loaded")
                        lowResult = 1
                    }
                }
                showLoaded()
            }
        }
    }

    private fun loadAll() {
        AppLogger.log("Timber: advertising: banner: loading all floors")
        // Resets every floor with a unit id to pending before requesting, so results from a
        // previous round cannot be shown. Each such floor gets its own request; a floor without one
        // (high and medium in group "0") stays failed.
        highResult = if (highView?.adUnitId.isNullOrEmpty()) -1 else 0
        mediumResult = if (mediumView?.adUnitId.isNullOrEmpty()) -1 else 0
        lowResult = if (lowView?.adUnitId.isNullOrEmpty()) -1 else 0
        // Each floor gets its own request object from AdManager.
        if (highResult == 0) highView?.loadAd(AdManager.getInstance().createAdRequest())
        if (mediumResult == 0) mediumView?.loadAd(AdManager.getInstance().createAdRequest())
        if (lowResult == 0) lowView?.loadAd(AdManager.getInstance().createAdRequest())
    }

    /**
     * Reports the expected banner height before any ad arrives, so the caller can reserve space;
     * when not adaptive it uses the fixed adSize.
     */
    private fun showPlaceholder(context: Context) {
        AppLogger.log("Timber: advertising: banner: showing placeholder")
        if (adaptive) {
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, -1)
        }
        listener.get()?.onPlaceholderHeight(adSize.getHeightInPixels(context))
    }

    /**
     * Loading ends once every floor failed or any floor loaded. For example, high -1, medium 0,
     * low 0 keeps loading true, while high -1, medium 1, low 0 clears it.
     */
    private fun updateProgress() {
        if (highResult == -1 && mediumResult == -1 && lowResult == -1) {
            AppLogger.log("Timber: advertising: banner: no longer in progress: all loads failed")
            loading = false
            return
        }
        if (lowResult != 1 && mediumResult != 1 && highResult != 1) {
            AppLogger.log("Timber: advertising: banner: still in progress")
            loading = true
            return
        }
        AppLogger.log("Timber: advertising: banner: no longer in progress")
        loading = false
    }

    /**
     * Picks the highest floor whose result is 1. The listener may first get the low view and later
     * the high one once it loads, and a failure callback reshows the current best.
     */
    private fun showLoaded() {
        if (highResult == 1) {
            AppLogger.log("Timber: advertising: banner: showing H")
            highView?.let { listener.get()?.onAdReady(it) }
        } else if (mediumResult == 1) {
            AppLogger.log("Timber: advertising: banner: showing M")
            mediumView?.let { listener.get()?.onAdReady(it) }
        } else if (lowResult == 1) {
            AppLogger.log("Timber: advertising: banner: showing L")
            lowView?.let { listener.get()?.onAdReady(it) }
        }
        updateProgress()
    }

    /**
     * Clears the guard so a new round starts even while one is still in progress.
     */
    fun forceReload(context: Context) {
        AppLogger.log("Timber: advertising: banner: forcing reload")
        loading = false
        loadIfNeeded(WeakReference(context))
    }

    /**
     * Starts a round unless one is already in progress; the context passed here replaces the
     * stored one before any view is built.
     */
    fun loadIfNeeded(context: WeakReference<Context>) {
        if (loading) return
        loading = true
        val c = context.get() ?: return
        this.context = context
        // AdViews are created and sized on the main thread, at once, so they exist before the ids
        // are prepared, also on Main; then the requests are sent from Main.
        scope?.launch {
            withContext(Dispatchers.Main.immediate) {
                createViews(c)
                completeSizes(c)
            }
        }
        scope?.launch {
            withContext(Dispatchers.Main) {
                AppLogger.log("Timber: advertising: banner: Loading adaptive: %s", adaptive)
                completeIds(c)
                showPlaceholder(c)
            }
            withContext(Dispatchers.Main) {
                try {
                    loadAll()
                } catch (e: Exception) {
                    // A failed round ends here, so the next loadIfNeeded starts a new one.
                    AppLogger.log("Timber: advertising: banner: loading failed: %s", e.message)
                    loading = false
                }
            }
        }
    }
}
