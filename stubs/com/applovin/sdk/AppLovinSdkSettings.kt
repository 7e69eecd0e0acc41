// Stand-in for the AppLovin SDK's AppLovinSdkSettings: not the real SDK; stores the settings it
// is given and serves no ads.
package com.applovin.sdk

class AppLovinSdkSettings internal constructor() {
    @Volatile
    private var testDeviceAdvertisingIds: List<String> = emptyList()

    fun setTestDeviceAdvertisingIds(ids: List<String>) {
        testDeviceAdvertisingIds = ids.toList()
    }
}
