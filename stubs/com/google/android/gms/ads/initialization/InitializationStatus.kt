// Stand-in for the Google Mobile Ads SDK's InitializationStatus: not the real SDK; the stand-in
// has no mediation adapters, so there is nothing to report.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()
