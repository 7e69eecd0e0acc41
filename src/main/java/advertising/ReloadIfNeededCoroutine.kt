/*
 * Called by AdManager.reloadIfNeeded on the main thread; the banner is skipped if none exists,
 * while the interstitial is built on demand and always asked.
 */
package advertising

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Loads the banner and interstitial ads if needed.
 */
class ReloadIfNeededCoroutine(
    private val manager: AdManager,
    private val reference: WeakReference<Context?>
) {
    fun run() {
        if (manager.getBannerAd() != null) {
            manager.getBannerAd()!!.loadIfNeeded(WeakReference(reference.get()))
        }
        manager.getInterstitial().loadIfNeeded(WeakReference(reference.get()))
    }

}
