/*
 * Called by AdManager.reloadInterstitial on the main thread; the context is read only when run
 * executes, so it may already be null.
 */
package advertising

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Forces a reload of the interstitial ad.
 */
class ReloadInterstitialCoroutine internal constructor(
    private val manager: AdManager,
    private val reference: WeakReference<Context?>
) {
    fun run() {
        manager.getInterstitial().forceReload(WeakReference(reference.get()))
    }

}
