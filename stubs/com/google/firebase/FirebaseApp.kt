// Stand-in for the Firebase SDK's FirebaseApp: not the real SDK; it only keeps the application
// context. No Firebase service is contacted.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(private val applicationContext: Context) {

    companion object {
        @Volatile
        private var defaultApp: FirebaseApp? = null

        /** Creates the default app on the first call and returns it on every call. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            // Never null here, unlike the SDK's initializeApp, which gives null when it finds no
            // default options.
            defaultApp ?: FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }
        }
    }
}
