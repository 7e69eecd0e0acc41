// Stand-in for the Google Mobile Ads SDK's AdManagerAdRequest: not the real SDK; an AdRequest
// whose Builder builds this type.
package com.google.android.gms.ads.admanager

import android.os.Bundle
import com.google.android.gms.ads.AdRequest

class AdManagerAdRequest internal constructor(networkExtras: Map<Class<*>, Bundle>) : AdRequest(networkExtras) {

    class Builder : AdRequest.Builder() {
        override fun build(): AdManagerAdRequest = AdManagerAdRequest(LinkedHashMap(networkExtras))
    }
}
