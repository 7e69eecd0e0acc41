/*
 * Runs on the main thread through AdManager.reloadBanner, replacing the manager's banner with a
 * new one built from its current scope and shared listener reference, then forcing it to load.
 */
package advertising

import android.content.Context
import timber.log.Timber

/**
 * Recreates the banner ad and reloads it.
 */
class BannerReloadCoroutine internal constructor(
    private val manager: AdManager,
    private val context: Context
) {

    fun run() {
        Timber.d("Timber: advertising: about to create banner, get ad request")
        manager.setBannerAd(
            BannerAd(
                manager.getScope(),
                manager.getListenerRef()
            )
        )
        if (manager.getBannerAd() != null) {
            manager.getBannerAd()!!.forceReload(context)
        }
    }
}
