// Stand-in for Firebase Analytics: not the real SDK; events are written to the Android log
// (tag "FirebaseAnalytics") and never sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** Logs the event. */
    fun logEvent(name: String, params: Bundle?) {
        // No check of the event name here; the SDK drops events whose names break its naming
        // rules, while this logs every one.
        Log.i(TAG, if (params == null) "Event: $name" else "Event: $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER") // one instance for the whole process
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
