// Stand-in for Firebase Analytics: not the real SDK; events are written to the Android log
// (tag "FirebaseAnalytics") and never sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** Logs the event; a name that is not 1-40 letters, digits or underscores starting with a letter is refused. */
    fun logEvent(name: String, params: Bundle?) {
        if (!VALID_NAME.matches(name)) {
            Log.w(TAG, "Event refused, invalid name: \"$name\"")
            return
        }
        Log.i(TAG, if (params == null) "Event: $name" else "Event: $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val VALID_NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,39}")
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER") // one instance for the whole process
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
