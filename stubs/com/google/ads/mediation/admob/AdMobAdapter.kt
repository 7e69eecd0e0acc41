// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: not the real SDK; only used as the key
// of a network extras bundle in an AdRequest.
package com.google.ads.mediation.admob

/**
 * Empty, unlike the SDK's mediation adapter.
 */
class AdMobAdapter
