// Stand-in for Firebase Performance Monitoring's OkHttp wrapper: not the real SDK; nothing is
// measured, the call is enqueued as it is.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun enqueue(call: Call, callback: Callback) {
        call.enqueue(callback)
    }
}
