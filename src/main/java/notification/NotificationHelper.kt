/*
 * Builds the audio service's ongoing notification, with the radio's name and slogan as title and
 * text or app strings when the radio is null, and a tap that opens MainActivity.
 */
package notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio

/** The "currently playing" notification of the audio service. */
object NotificationHelper {
    fun buildNotification(notificationManager: NotificationManager, radio: Radio?, context: Context): Notification {
        val channelId = context.getString(R.string.current_audio_channel_id)
        // Android 12 and later require a mutability flag on a PendingIntent; immutable fits
        // because nothing fills in this intent later.
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing keeps the user from swiping it away, and alert-once keeps rebuilds under the
        // same id silent after the first.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_radio)
            .setContentTitle(radio?.name ?: context.getString(R.string.app_name))
            .setContentText(radio?.slogan ?: context.getString(R.string.currently_playing))
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }
}
