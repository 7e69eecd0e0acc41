/*
 * Shows a banner ad inside a FrameLayout container and receives BannerAd's listener callbacks.
 * onCreateView inflates the layout using the application context, which it holds through a weak
 * reference, and finds the container. Until an ad arrives, onPlaceholderHeight fills the container
 * with a placeholder view of the requested height. onAdReady then swaps the placeholder for the
 * AdView. onDestroyView destroys the ad, releases the AdManager singleton and empties the
 * container before handing off to the superclass.
 */
package advertising

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdView
import com.seldefen.puertoricoradios.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class BannerFragment : Fragment(), BannerAd.BannerAdListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment never holds a strong
     * reference to the context.
     */
    private var contextRef: WeakReference<Context>? = null
    private var bannerAdView: AdView? = null
    private var rootView: View? = null
    private var bannerContainer: FrameLayout? = null

    override fun onAdReady(bannerAdView: AdView) {
        this.bannerAdView = bannerAdView
        Timber.d("Timber: advertising: bannerfragment: showing ad")
        // Clearing first leaves the ad as the container's only child and removes any placeholder.
        // Before onCreateView the container is null, so the ad is kept in the field but not
        // attached.
        bannerContainer?.removeAllViews()
        bannerContainer?.addView(this.bannerAdView)
    }

    override fun onPlaceholderHeight(height: Int) {
        // View changes must happen on the main thread. lifecycleScope cancels the job if the
        // fragment's lifecycle ends first.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                try {
                    // If inflation or attaching fails, for example because the context has been
                    // cleared, the error is swallowed and the container keeps its current content.
                    val v = View.inflate(contextRef?.get(), R.layout.layout_bannerplaceholder, null)
                    // The placeholder is full width and exactly the given height in pixels; a
                    // height of 150 gives a 150-pixel-tall strip.
                    v.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height
                    )

                    bannerContainer?.removeAllViews()
                    bannerContainer?.addView(v)
                } catch (e: Exception) {
                    /* Ignored */
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("Timber: advertising: creating banner fragment")
        // The application context is used rather than the activity, so the weak reference never
        // points at an activity.
        contextRef = WeakReference(activity?.applicationContext)
        val v = View.inflate(contextRef?.get(), R.layout.fragment_banner, null)
        rootView = v

        bannerContainer = v?.findViewById(R.id.bannerContainer)

        return v
    }

    override fun onDestroyView() {
        Timber.d("Timber: advertising: destroying banner fragment")
        try {
            bannerAdView?.destroy()

            // Runs after the ad view is destroyed, so the singleton is released only once this
            // fragment's ad is torn down.
            AdManager.getInstance().release()

            try {
                bannerContainer?.removeAllViews()
            } catch (e: Exception) {
                Timber.d("Timber: advertising: Failed to remove binding")
            }

            contextRef?.clear()
            rootView = null
        } catch (e: Exception) {
            Timber.e(e)
        }

        // The superclass is called last, after all cleanup, even if any cleanup step threw.
        super.onDestroyView()
    }

    companion object

}
