/*
 * Holds one process-wide set of ad state, reached through getInstance: a banner, a lazily built
 * interstitial, a weak listener reference, a coroutine scope and a weak activity reference. The
 * host sets the scope, calls init to build the banner, registers an activity before
 * showInterstitial, and calls release when done. The reload methods launch on the scope, switch to
 * the main dispatcher, and hand this manager to small runner classes that read its state back
 * through the internal getters.
 */
package advertising

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import player.PlayerState
import timber.log.Timber

class AdManager {
    private var bannerAd: BannerAd? = null

    private var scope: CoroutineScope? = null

    private var activityRef: WeakReference<Activity?>? = null
    /**
     * Built on first access with whatever scope is set at that moment; later setScope calls never
     * reach it, so setScope must come first.
     */
    private val interstitialLazy = lazy {
        Interstitial(scope)
    }
    /**
     * Starts empty and is replaced by init; release clears this same object, which banners built
     * from it also hold.
     */
    private var listenerRef: WeakReference<BannerAd.BannerAdListener> =
        WeakReference(null)

    internal fun getBannerAd(): BannerAd? {
        return bannerAd
    }

    internal fun setBannerAd(bannerAd: BannerAd?) {
        this.bannerAd = bannerAd
    }

    internal fun getListenerRef(): WeakReference<BannerAd.BannerAdListener> {
        return listenerRef
    }

    internal fun getScope(): CoroutineScope? {
        return scope
    }

    /**
     * Without a scope, init builds a banner with a null scope and every reload call does nothing.
     */
    fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    internal fun getInterstitial(): Interstitial {
        return interstitialLazy.value
    }

    fun createAdRequest(): AdManagerAdRequest {
        val adRequest: AdManagerAdRequest
        // Only an explicit false selects non-personalized ads; true or null falls through to a
        // plain request.
        if (PlayerState.getInstance().getPersonalizedAds().value == false) {
            Timber.d("Timber: advertising: getAdRequest: non-personalized banner/interstitial ad requested")
            val extras = Bundle()
            // npa set to 1 is the AdMob network extra asking for non-personalized ads.
            extras.putString("npa", "1")
            adRequest =
                AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build() as AdManagerAdRequest
        } else {
            Timber.d("Timber: advertising: getAdRequest: personalized banner/interstitial ad requested")
            adRequest = AdManagerAdRequest.Builder().build()
        }
        return adRequest
    }

    fun init(weakContext: WeakReference<Context?>, listener: BannerAd.BannerAdListener) {
        Timber.d("Timber: advertising: Initializing Mobile ads")
        listenerRef = WeakReference(listener)
        val context = weakContext.get()
        // If the context is already collected, no banner is built and bannerAd keeps its previous
        // value.
        if (context != null) {
            Timber.d("Timber: advertising: about to create banner, get ad request")
            bannerAd = BannerAd(this.scope, listenerRef)
            Timber.d("Timber: advertising: about to create interstitial, get ad request")
        }
    }

    fun registerActivity(activity: WeakReference<Activity?>) {
        Timber.d("Timber: advertising: registering activity")
        this.activityRef = activity
    }

    fun registerInterstitialListener(l: Interstitial.InterstitialListener) {
        Timber.d("Timber: advertising: registering interstitial listener")
        getInterstitial().setListener(l)
    }

    fun release() {
        Timber.d("Timber: advertising: releasing resources")
        if (this.bannerAd != null) {
            this.bannerAd!!.release()
        }
        this.getInterstitial().clearAds()
        listenerRef.clear()
        bannerAd = null
    }

    fun reloadBanner(weakContext: WeakReference<Context?>) {
        Timber.d("Timber: advertising: reloading banner")
        // The context is resolved once here and carried strongly into the coroutine; nothing is
        // launched if it is already gone.
        val c = weakContext.get()
        if (c != null) {
            scope?.launch {
                withContext(Dispatchers.Main) {
                    BannerReloadCoroutine(this@AdManager, c).run()
                }
            }
        }
    }

    fun reloadIfNeeded(weakContext: WeakReference<Context?>) {
        val c = weakContext.get()
        if (c != null) {
            scope?.launch {
                withContext(Dispatchers.Main) {
                    // The weak reference itself is passed on, so the runner reads it again on the
                    // main thread.
                    ReloadIfNeededCoroutine(this@AdManager, weakContext).run()
                }
            }
        }
    }

    fun reloadInterstitial(weakContext: WeakReference<Context?>) {
        Timber.d("Timber: advertising: reloading interstitial")
        Timber.d("Timber: advertising: about to create interstitial, get ad request")
        scope?.launch {
            withContext(Dispatchers.Main) {
                ReloadInterstitialCoroutine(this@AdManager, weakContext).run()
            }
        }
    }

    fun removeInterstitialListener() {
        Timber.d("Timber: advertising: removing interstitial listener")
        getInterstitial().clearListener()
    }

    fun showInterstitial() {
        Timber.d("Timber: advertising: trying to show interstitial")
        val activity = activityRef
        if (activity != null) {
            // After unregisterActivity the reference is cleared but kept, so show then receives a
            // reference to null.
            getInterstitial().show(WeakReference(activity.get()))
        }
    }

    fun unregisterActivity() {
        Timber.d("Timber: advertising: unregistering activity")
        activityRef?.clear()
    }

    companion object {
        @Volatile
        private var instance: AdManager? = null

        fun getInstance(): AdManager {
            // The volatile read skips the lock once an instance exists, and the second check
            // inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: AdManager().also { instance = it }
            }
        }
    }
}
