/*
 * Starts the fade-in on a container and posts the optional callback on that view, delayed by the
 * animation's own duration.
 */
package ui

import android.view.View
import android.view.animation.AnimationUtils
import com.seldefen.puertoricoradios.R

/** Fades a container in again after its content changed. */
object ContainerAnimator {
    fun animate(container: View, onEnd: (() -> Unit)?) {
        val fadeIn = AnimationUtils.loadAnimation(container.context, R.anim.fade_in)
        onEnd?.let { container.postDelayed(it, fadeIn.duration) }
        container.startAnimation(fadeIn)
    }
}
