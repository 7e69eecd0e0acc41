/*
 * Passes debug messages with their format arguments, and errors with their stack, on to Timber.
 */
package logging

import timber.log.Timber

/** The app's log, handed on to Timber. */
object AppLogger {
    fun log(message: String?, vararg args: Any?) {
        Timber.d(message, *args)
    }

    fun logError(throwable: Throwable) {
        Timber.e(throwable)
    }
}
