// Stand-in for the Google Mobile Ads SDK's ad serving: not the real SDK; no ads are fetched. The
// load and show logic shared by banners, interstitials and app open ads lives here.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

internal object StandInAds {
    const val ERROR_CODE_INVALID_REQUEST = 1
    const val PLACEHOLDER_COLOR = 0xFFDDDDDD.toInt()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun postToMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Answers a load later on the main thread: it succeeds for a non-blank unit id and fails with
     * an invalid-request error for a blank or missing one (or for a [problem] the caller found).
     */
    fun load(adUnitId: String?, onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit, problem: String? = null) {
        // Any non-blank unit id succeeds without a network call, whereas the SDK's loads can also
        // fail for no fill or network errors.
        val error = when {
            problem != null -> problem
            adUnitId.isNullOrBlank() -> "The ad unit id is blank."
            else -> null
        }
        postToMain {
            if (error == null) onLoaded() else onFailed(LoadAdError(ERROR_CODE_INVALID_REQUEST, error))
        }
    }

    /** A plain placeholder: the label centered on a solid color. */
    fun placeholder(context: Context, label: String): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(PLACEHOLDER_COLOR)
        }
}

/**
 * One loaded full-screen stand-in ad: it can be shown once, as a full-screen dialog with an "Ad"
 * label and a close button, reporting to [callback].
 */
internal class FullScreenStandInAd {
    var callback: FullScreenContentCallback? = null
    private var shown = false

    fun show(activity: Activity) {
        val problem = when {
            shown -> "The ad has already been shown."
            activity.isFinishing || activity.isDestroyed -> "The activity is finishing."
            else -> null
        }
        if (problem != null) {
            callback?.onAdFailedToShowFullScreenContent(AdError(StandInAds.ERROR_CODE_INVALID_REQUEST, problem))
            return
        }
        shown = true
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val content = FrameLayout(activity)
        content.addView(StandInAds.placeholder(activity, "Ad"), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        content.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.dismiss() }
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        dialog.setContentView(content)
        dialog.setOnShowListener { callback?.onAdShowedFullScreenContent() }
        dialog.setOnDismissListener { callback?.onAdDismissedFullScreenContent() }
        dialog.show()
    }
}
