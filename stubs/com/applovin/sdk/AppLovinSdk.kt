// Stand-in for the AppLovin SDK's AppLovinSdk: not the real SDK; one process-wide instance that
// holds the settings.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {
    private val settings = AppLovinSdkSettings()

    fun getSettings(): AppLovinSdkSettings = settings

    companion object {
        private val instance by lazy { AppLovinSdk() }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER") // one instance for the whole process
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
