package events

import logging.AppLogger

/** App-level events worth a log line. */
class AppEvents private constructor() {

    fun onDetailScreenOpened() {
        AppLogger.log("Timber: event: detail screen opened")
    }

    companion object {
        private val instance = AppEvents()

        fun getInstance(): AppEvents = instance
    }
}
